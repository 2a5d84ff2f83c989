/*
 * Builds the app's whole Compose UI: a splash screen that hands off to a paged article list, a
 * status web page and a per-article detail page, all in one NavHost, with shared top and bottom
 * bars hidden on splash and detail. MainContent owns the state that outlives a screen and passes
 * it down as values and callbacks. That state covers notification and battery-optimization status
 * (re-read on every resume), the current page number, and the update and notice data with their
 * dialog flags. At start it requests notification permission on Android 13+ and schedules a unique
 * hourly background job, and the list destination hands the update and notice states to
 * checkUpdatesOnce. fetchUpdateInfo and fetchNoticeInfo parse a downloaded text of [key]:"value"
 * entries into UpdateInfo and NoticeInfo, and the two dialogs at the end render those, with the
 * update dialog able to hold the app when the update is forced.
 */
package com.zenvonia.blog

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zenvonia.blog.ui.theme.睿朗的秘密基地Theme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Single activity: it builds the Compose UI in onCreate and holds the scheduling of the background
 * notification work that MainContent triggers.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so whatever BlogAppConfig.init sets up is done before any
        // composable below is first composed.
        BlogAppConfig.init(this)
        enableEdgeToEdge()
        setContent {
            睿朗的秘密基地Theme {
                // The activity itself is passed down so MainContent can call
                // startNotificationWorker from its permission callback and its start-up effect.
                MainContent(this@MainActivity)
            }
        }
    }

    /**
     * Schedules NotificationWorker about once an hour, and only while a network connection is
     * available. It is enqueued as unique work named NoticeCheck with the KEEP policy, so calling
     * this again on a later launch, a recreation or a permission grant leaves the already
     * scheduled job and its timing as they are instead of adding a second job.
     */
    fun startNotificationWorker(context: Context) {
        val work = androidx.work.PeriodicWorkRequest.Builder(
            NotificationWorker::class.java,
            1, TimeUnit.HOURS
        ).setConstraints(
            androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build()
        ).build()

        androidx.work.WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "NoticeCheck", androidx.work.ExistingPeriodicWorkPolicy.KEEP, work
            )
    }
}

/**
 * Root composable: holds every piece of state that must outlive a single screen, decides whether
 * the shared bars are drawn, and wires the NavHost destinations and the app-level dialogs to that
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainContent(activity: MainActivity) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 通知状态
    var notifEnabled     by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // True while the system still applies battery optimization to this package, that is, while the
    // app is not on the exemption list; the list screen shows its battery strip while this stays
    // true.
    var batteryOptActive by remember {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mutableStateOf(!pm.isIgnoringBatteryOptimizations(context.packageName))
    }
    // rememberSaveable keeps a closed warning strip closed across rotation and activity
    // recreation, but both flags start as false on a fresh launch, so a closed strip comes back on
    // the next start while its setting is still off.
    var hasAskedNotif    by rememberSaveable { mutableStateOf(false) }
    var hasAskedBattery  by rememberSaveable { mutableStateOf(false) }

    // 每次回到前台刷新通知开关与电池优化状态
    DisposableEffect(Unit) {
        // ON_RESUME fires when the user returns from the system settings screens opened by the
        // warning strips, so both flags are re-read there and a strip disappears as soon as its
        // setting has been changed.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                notifEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                batteryOptActive = !pm.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        // The cast holds because this composable is hosted by MainActivity; removing the observer
        // in onDispose keeps it from outliving the composition.
        val lifecycle = (context as ComponentActivity).lifecycle
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // 通知权限请求器（Android 13+）
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notifEnabled = granted
        // The worker starts only on a grant; a denial just leaves notifEnabled false, which keeps
        // the notification strip visible on the list screen.
        if (granted) activity.startNotificationWorker(context)
    }

    // 启动时请求通知权限，已授权则直接启动通知检查任务
    LaunchedEffect(Unit) {
        // Only Android 13 (TIRAMISU) and later have a runtime notification permission. There,
        // without the grant, the worker start waits for the launcher callback; on older versions,
        // or when already granted, it starts at once. LaunchedEffect(Unit) repeats this each time
        // MainContent enters composition, and the KEEP policy stops the repeat from rescheduling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            activity.startNotificationWorker(context)
        }
    }

    // 页面状态
    var selectedTab    by rememberSaveable { mutableIntStateOf(1) }
    // The update and notice checks take these states themselves; the delegates below read them.
    val hasAutoChecked = rememberSaveable { mutableStateOf(false) }
    val updateInfoState       = remember { mutableStateOf<UpdateInfo?>(null) }
    val showUpdateDialogState = remember { mutableStateOf(false) }
    // promotedNotice is the fetched notice that feeds the banner and the about dialog, while
    // noticeInfo is whatever the notice dialog shows; the click handlers copy the first into the
    // second before opening the dialog.
    val promotedNoticeState   = remember { mutableStateOf<NoticeInfo?>(null) }
    val noticeInfoState       = remember { mutableStateOf<NoticeInfo?>(null) }
    val showNoticeDialogState = remember { mutableStateOf(false) }
    val isCheckingUpdateState = remember { mutableStateOf(false) }
    var updateInfo          by updateInfoState
    var showUpdateDialog    by showUpdateDialogState
    var promotedNotice      by promotedNoticeState
    var noticeInfo          by noticeInfoState
    var showNoticeDialog    by showNoticeDialogState
    // True when the user opened the notice from the banner or the about dialog; NoticeAlertDialog
    // then hides its do-not-show-again button, and closing the dialog resets it.
    var isManualNotice      by remember { mutableStateOf(false) }
    var showAboutDialog     by remember { mutableStateOf(false) }
    var isCheckingUpdate by isCheckingUpdateState

    // Reading the back stack as state makes MainContent recompose on every navigation, which is
    // what updates currentRoute and showChrome.
    val currentBackStack = navController.currentBackStackEntryAsState().value
    val currentRoute     = currentBackStack?.destination?.route
    // destination.route is the route pattern, not the filled-in path, so every article page
    // matches detail/{gid}. Splash and detail hide the shared bars, and detail draws its own top
    // bar in PostDetailScreen; the NavHost padding drops to zero with them.
    val showChrome      = currentRoute != "splash" && currentRoute != "detail/{gid}"

    Scaffold(
        topBar = {
            if (showChrome) {
                // The left icon opens SettingsActivity and the right icon opens the about dialog.
                CenterAlignedTopAppBar(
                    title = { Text("小明的小窝") },
                    navigationIcon = {
                        IconButton(onClick = {
                            context.startActivity(Intent(context, SettingsActivity::class.java))
                        }) { Text("⚙") }
                    },
                    actions = {
                        IconButton(onClick = { showAboutDialog = true }) { Text("↻") }
                    }
                )
            }
        },
        bottomBar = {
            if (showChrome) {
                NavigationBar {
                    NavigationBarItem(
                        selected = currentRoute == "list",
                        onClick  = {
                            if (currentRoute != "list") {
                                // popUpTo list inclusive removes the list entry and everything
                                // above it before pushing a fresh one, so the stack never holds
                                // two lists. Example: from [list, status], tapping this leaves
                                // [list].
                                navController.navigate("list") {
                                    popUpTo("list") { inclusive = true }
                                }
                            }
                        },
                        icon  = { Text("⌂") }, label = { Text("列表") }
                    )
                    // Status is pushed on top of list without popping, so Back from status returns
                    // to list; the route check stops repeated taps from stacking duplicate status
                    // entries.
                    NavigationBarItem(
                        selected = currentRoute == "status",
                        onClick  = {
                            if (currentRoute != "status") navController.navigate("status")
                        },
                        icon  = { Text("ℹ") }, label = { Text("状态") }
                    )
                }
            }
        }
    ) { paddingValues ->
        NavHost(navController = navController, startDestination = "splash",
            modifier = Modifier.padding(if (showChrome) paddingValues else PaddingValues(0.dp)),
            enterTransition = {
                fadeIn(tween(400)) + scaleIn(initialScale = 0.92f)
            },
            exitTransition = { fadeOut(tween(300)) }
        ) {
            composable("splash") {
                // Splash is popped inclusively when leaving it, so Back from the list leaves the
                // app instead of showing the splash again.
                SplashScreen(onTimeout = {
                    navController.navigate("list") {
                        popUpTo("splash") { inclusive = true }
                    }
                })
            }

            composable("list") {
                // 首次进入列表时检查更新与公告
                LaunchedEffect(Unit) {
                    // The flag is set once both fetches finish, so entering "list" again after
                    // that, or after Back from detail, never fetches twice. The composable-level
                    // scope keeps the fetch alive after navigating away from "list".
                    checkUpdatesOnce(
                        scope, hasAutoChecked, context, updateInfoState,
                        showUpdateDialogState, promotedNoticeState, noticeInfoState, showNoticeDialogState
                    )
                }
                Column {
                    // Shown only while notifications are off and the strip has not been closed;
                    // tapping it opens this app's notification settings, and the ON_RESUME
                    // observer hides it once they are on.
                    if (!notifEnabled && !hasAskedNotif) {
                        AlertStrip(
                            "\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f,\u70b9\u51fb\u5f00\u542f >>",
                            {
                                // The action and extra are literal strings with the values of
                                // Settings.ACTION_APP_NOTIFICATION_SETTINGS and
                                // Settings.EXTRA_APP_PACKAGE, which point the settings screen at
                                // this package.
                                val intent = Intent()
                                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                                context.startActivity(intent)
                            },
                            { hasAskedNotif = true }
                        )
                    }
                    // Same pattern for battery optimization: shown while the package is not exempt
                    // and the strip has not been closed.
                    if (batteryOptActive && !hasAskedBattery) {
                        AlertStrip(
                            "\u672a\u5f00\u542f\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355,\u70b9\u51fb\u5f00\u542f\u4ee5\u9632\u901a\u77e5\u5ef6\u8fdf >>",
                            {
                                try {
                                    // The package: URI names this app so the system can show its
                                    // exemption prompt directly; if no activity takes that
                                    // request, startActivity throws and the catch opens the
                                    // general list instead.
                                    val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                                    intent.data = Uri.parse("package:" + context.packageName)
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    // 无法直接请求时退回到电池优化设置列表
                                    context.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                                }
                            },
                            { hasAskedBattery = true }
                        )
                    }
                    // selectedTab is used as the 1-based page number and starts at 1. Because it
                    // is saveable and lives above the NavHost, the page survives opening an
                    // article and returning, while NativeBlogScreen's own list is rebuilt and
                    // fetched again for that page. The notice click copies promotedNotice into
                    // noticeInfo and marks it manual before opening the dialog.
                    NativeBlogScreen(
                        pageState      = selectedTab,
                        noticeInfo     = promotedNotice,
                        onPageChange   = { selectedTab = it },
                        onNoticeClick  = {
                            noticeInfo = promotedNotice
                            isManualNotice = true
                            showNoticeDialog = true
                        },
                        onArticleClick = { gid -> navController.navigate("detail/$gid") }
                    )
                }
            }

            composable("status") {
                WhatAmIDoingScreen()
            }

            composable(
                route     = "detail/{gid}",
                arguments = listOf(navArgument("gid") { type = NavType.StringType })
            ) { backStack ->
                val gid = backStack.arguments?.getString("gid") ?: ""
                // A missing gid argument becomes an empty string rather than null; the detail
                // screen's back arrow pops this entry and returns to the list.
                PostDetailScreen(gid = gid, onBack = { navController.popBackStack() })
            }
        }

        // 关于弹窗
        if (showAboutDialog) {
            // Tapping outside or pressing Back is ignored while isCheckingUpdate is true; the OK
            // button still closes the dialog at any time.
            AlertDialog(
                onDismissRequest = {
                    if (!isCheckingUpdate) showAboutDialog = false
                },
                confirmButton = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Disabling the button while a check runs prevents overlapping checks.
                        TextButton(
                            onClick = {
                                isCheckingUpdate = true
                                scope.launch(Dispatchers.IO) {
                                    // isCheckingUpdate is set on the main thread before the
                                    // coroutine starts, so the button is disabled from the next
                                    // frame on. The state objects passed in are how the result
                                    // reaches this dialog and the update dialog below.
                                    loadUpdateInfo(context, isCheckingUpdateState, updateInfoState, showUpdateDialogState)
                                }
                            },
                            enabled = !isCheckingUpdate
                        ) { Text("检查更新") }
                        // Reuses promotedNotice, the notice held for the banner, without fetching
                        // again; when there is none it only shows a short toast.
                        TextButton(onClick = {
                            if (promotedNotice != null) {
                                noticeInfo = promotedNotice
                                isManualNotice = true
                                showNoticeDialog = true
                            } else {
                                Toast.makeText(context, "暂无公告信息", Toast.LENGTH_SHORT).show()
                            }
                        }) { Text("查看公告") }
                        Button(onClick = { showAboutDialog = false }) { Text("确定") }
                    }
                },
                title = { Text("关于") },
                text = {
                    Column {
                        Text("应用名称：小明的小窝", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("当前版本：1.1.1 (11)", fontSize = 14.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        Row {
                            Text("网站：", fontSize = 14.sp)
                            Text(
                                "https://blog.example/",
                                modifier = Modifier.clickable {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/"))
                                    )
                                },
                                color = Color(0xFF1E88E5),
                                fontSize = 14.sp,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                        // The spinner row follows isCheckingUpdate, which the check button sets.
                        if (isCheckingUpdate) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("正在检查更新...", fontSize = 12.sp)
                            }
                        }
                    }
                }
            )
        }

        // 检查更新弹窗
        if (showUpdateDialog && updateInfo != null) {
            // Needs both the flag and a value; the !! relies on the null check in this if within
            // the same composition.
            UpdateAlertDialog(updateInfo!!, { showUpdateDialog = false })
        }

        // 公告弹窗
        if (showNoticeDialog && noticeInfo != null) {
            // Closing also resets isManualNotice, so a notice shown later without user action gets
            // its do-not-show-again button back.
            NoticeAlertDialog(noticeInfo!!, isManualNotice, {
                showNoticeDialog = false
                isManualNotice = false
            })
        }
    }
}

/**
 * CURRENT_VERSION_CODE is the number compared with the remote force-update thresholds in
 * fetchUpdateInfo; APP_DISPLAY_NAME is the text on the splash screen.
 */
const val APP_DISPLAY_NAME = "阿明的小窝"
const val CURRENT_VERSION_CODE = 11
const val CURRENT_VERSION_NAME = "1.1.1"

// --- 警告条 ---
@Composable
fun AlertStrip(text: String, onStripClick: () -> Unit, onCloseClick: () -> Unit) {
    // Modifier order matters: the first padding is the outer margin, clip then rounds both the
    // tinted background and the click ripple, and the last padding spaces the content inside the
    // coloured area. The close button is its own click target, so tapping it runs onCloseClick
    // rather than onStripClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFFFEBEE))
            .clickable(onClick = onStripClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFD32F2F)
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the space left after the icon and the close button, so a long
        // message wraps instead of pushing the close button off screen.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color(0xFFD32F2F),
            fontSize = 13.sp
        )
        IconButton(onClick = onCloseClick, modifier = Modifier.size(24.dp)) {
            Icon(imageVector = Icons.Default.Close, contentDescription = null)
        }
    }
}

// --- 启动页 ---
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // If the splash leaves composition before the 1200 ms have passed, this coroutine is cancelled
    // and onTimeout is not called.
    LaunchedEffect(Unit) {
        delay(1200)
        onTimeout()
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = APP_DISPLAY_NAME, style = MaterialTheme.typography.headlineMedium)
        }
    }
}

// --- 原生博客页 ---
@Composable
fun NativeBlogScreen(
    pageState: Int,
    noticeInfo: NoticeInfo?,
    onPageChange: (Int) -> Unit,
    onNoticeClick: () -> Unit,
    onArticleClick: (String) -> Unit
) {
    // Both values use plain remember, so they reset whenever this screen leaves composition, for
    // example while an article is open.
    var articles by remember { mutableStateOf(listOf<Article>()) }
    var isLoading by remember { mutableStateOf(true) } // 加载状态

    // 核心：当页码改变时，在后台拉取数据
    LaunchedEffect(pageState) {
        // Set before the fetch so the spinner replaces the previous page's list at once. Keyed on
        // pageState, the effect cancels the coroutine still fetching the old page when the page
        // changes.
        isLoading = true // 换页前现将状态调为loading

        // 异步线程获取并刷新
        withContext(Dispatchers.IO) {
            // The fetch runs on the IO dispatcher and reports back through the two setters, one
            // for the article list and one for the loading flag.
            loadArticleList(pageState, { articles = it }, { isLoading = it })
        }
    }

    // 加载 UI 或 列表 UI
    if (isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The banner appears only when a notice exists and both its show and marquee switches
            // are on.
            if (noticeInfo != null && noticeInfo.show && noticeInfo.marquee) {
                item { MarqueeNotice(noticeInfo, onNoticeClick) }
            }

            items(articles) { article ->
                ArticleItem(article, { onArticleClick(article.gid) })
            }

            item {
                // Previous is enabled only above page 1, so the page never drops below 1; next is
                // enabled while the current page has articles, so paging stops at the first empty
                // page. Example: on page 3 with an empty result, next is disabled and previous
                // goes to 2.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // 上一页
                    Button(onClick = { onPageChange(pageState - 1) }, enabled = pageState > 1) {
                        Text("上一页")
                    }
                    Text(text = "第 $pageState 页", modifier = Modifier.align(Alignment.CenterVertically))
                    // 下一页
                    Button(onClick = { onPageChange(pageState + 1) }, enabled = articles.isNotEmpty()) {
                        Text("下一页")
                    }
                }
            }
        }
    }
}

// --- 跑马灯公告 ---
@Composable
fun MarqueeNotice(notice: NoticeInfo, onClick: () -> Unit) {
    // The whole banner row is clickable and runs onClick, which opens the notice dialog.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "公告", modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // clipToBounds hides the text outside this box while it slides, and weight(1f) gives the
        // box all the width left after the label.
        BoxWithConstraints(Modifier.weight(1f).clipToBounds()) {
            val maxWidth = constraints.maxWidth.toFloat()
            // Measured text width in pixels, reset when the title changes; it starts at 0 and is
            // set by onTextLayout after the first layout, which then selects the scrolling branch
            // if needed.
            val textWidth = remember(notice.title) { mutableStateOf(0f) }
            val infiniteTransition = rememberInfiniteTransition(label = "marquee")
            // Scrolls only when the text is wider than the box. The offset runs linearly from the
            // box's right edge to minus the text width, so the text enters from the right and
            // leaves fully on the left, then restarts. Duration is 12 ms per pixel travelled: a
            // 600 px title in a 400 px box moves 1000 px over 12000 ms. Text that fits stays at
            // offset 0.
            val offset = if (textWidth.value > maxWidth) {
                infiniteTransition.animateFloat(
                    initialValue = maxWidth, targetValue = -textWidth.value,
                    animationSpec = infiniteRepeatable(animation = tween(((textWidth.value + maxWidth) * 12.0f).toInt(), easing = LinearEasing), repeatMode = RepeatMode.Restart),
                    label = "offset"
                )
            } else { remember { mutableStateOf(0f) } }

            // No wrapping and a single line keep the measured width equal to the full title width,
            // which the comparison above depends on; the offset lambda applies the value in the
            // layout phase.
            Text(text = notice.title, modifier = Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }, fontSize = 14.sp, softWrap = false, maxLines = 1, onTextLayout = { textWidth.value = it.size.width.toFloat() })
        }
    }
}

// --- 文章详情 ---
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(gid: String, onBack: () -> Unit) {
    // An empty contentHtml doubles as the loading signal below, so a post whose body comes back
    // empty keeps showing the spinner.
    var contentHtml by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("加载中...") }
    // Holds the WebView created in the factory so onDispose can destroy it when this screen leaves
    // composition.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // 资源回收
    DisposableEffect(Unit) {
        onDispose {
            webView?.destroy()
            webView = null
        }
    }

    // 核心：加载 HTML/数据
    LaunchedEffect(gid) {
        // Keyed on gid, so another article restarts the load; loadPostDetail reports the title and
        // the body through the two setters.
        withContext(Dispatchers.IO) {
            loadPostDetail(gid, { title = it }, { contentHtml = it })
        }
    }

    // Scaffold 结构
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { innerPadding ->
        if (contentHtml.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // The factory runs once, when the view is first created, and only after contentHtml is
            // non-empty, so the HTML is read and loaded at that moment.
            AndroidView(factory = { factoryContext ->
                WebView(factoryContext).apply {
                    webView = this
                    settings.apply {
                        // JavaScript and DOM storage are enabled for the loaded post,
                        // mixed-content compatibility lets some plain-HTTP resources load inside
                        // the HTTPS base page, and the two viewport settings make the page honour
                        // the meta viewport tag added below.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        loadWithOverviewMode = true
                        useWideViewPort = true
                    }
                    // The transparent view background, together with the CSS variables that switch
                    // on prefers-color-scheme, lets the page colours follow the system light or
                    // dark setting.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    webViewClient = WebViewClient()
                    webChromeClient = WebChromeClient()
                    // The viewport tag and stylesheet are prepended to the fetched body: images
                    // are capped at the screen width, code blocks scroll sideways, and colours
                    // come from CSS variables that change in dark mode.
                    val htmlStyle = """
                        <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
                        <style>
                            :root { --bg-color: #ffffff; --text-color: #212121; --code-bg: #f5f5f5; }
                            @media (prefers-color-scheme: dark) {
                                :root { --bg-color: #121212; --text-color: #e0e0e0; --code-bg: #1e1e1e; }
                            }
                            body { padding: 12px; line-height: 1.6; font-family: sans-serif; background-color: var(--bg-color); color: var(--text-color); }
                            img { max-width: 100%; height: auto; border-radius: 8px; }
                            pre, code { background: var(--code-bg); padding: 8px; border-radius: 4px; overflow-x: auto; }
                        </style>
                    """.trimIndent() + contentHtml
                    // Loading with a base URL instead of plain loadData makes relative image and
                    // link paths in the post resolve against the blog host and gives the page that
                    // origin.
                    loadDataWithBaseURL("https://blog.sample.example/", htmlStyle, "text/html", "UTF-8", null)
                }
            }, modifier = Modifier.padding(innerPadding).fillMaxSize())
        }
    }
}

// --- 列表项组件 ---
@Composable
fun ArticleItem(article: Article, onClick: () -> Unit) {
    // The whole card is clickable; title, date and excerpt are shown as given, with no line limit.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = article.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(text = article.date, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = article.excerpt, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Full-screen web page for the status tab; the first entry of internalDomains is also the URL
 * loaded at start.
 */
@Composable
fun WhatAmIDoingScreen() {
    // 定义哪些链路需要留在应用内
    val internalDomains = listOf(
        "https://sleep.sample.example/?from=app",
        "https://sleep.sample.example",
        "https://tool.sample.example/tool/send.html"
    )

    AndroidView(factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // The list of URLs above and the context go to WhitelistWebViewClient, which handles
            // link navigation for this page.
            webViewClient = WhitelistWebViewClient(internalDomains, context)
            loadUrl("https://sleep.sample.example/?from=app")
        }
    }, modifier = Modifier.fillMaxSize())
}

/**
 * Downloads the update description and turns it into UpdateInfo. readText blocks the calling
 * thread on network I/O, so this has to run off the main thread. Any failure, such as no
 * connection or an unreadable response, yields null instead of an exception.
 */
fun fetchUpdateInfo(): UpdateInfo? {
    return try {
        val configUrl = URL("https://sample.example/app/update/update_data.txt")
        val configText = configUrl.readText(Charsets.UTF_8)

        // Each entry has the form [key]:"value". The lazy groups end at the first
        // closing-bracket-colon-quote and at the next double quote, and . does not match a line
        // break, so one entry cannot span lines and a value cannot hold a double quote. Text
        // outside entries is ignored, and a repeated key keeps its last value.
        val regex = "\\[(.*?)\\]:\"(.*?)\"".toRegex()
        val configMap = regex.findAll(configText).associate { it.groupValues[1] to it.groupValues[2] }

        // 获取强制更新相关版本号
        val forceEqual = configMap["强制等于版本"]?.toIntOrNull() ?: 0
        val forceBelow = configMap["强制低于版本"]?.toIntOrNull() ?: 0
        // With CURRENT_VERSION_CODE = 11: forceBelow 12 forces the update, forceBelow 11 does not,
        // and forceEqual 11 forces it whatever forceBelow holds, since the two rules are joined
        // with OR.
        val forceCheck = (forceBelow != 0 && CURRENT_VERSION_CODE < forceBelow) || (forceEqual != 0 && CURRENT_VERSION_CODE == forceEqual)
         //强制更新的核心逻辑：
        //1.当【强制低于版本】有设定值，且【当前内部版本号】低于设定值，判定为强制更新
        //2.【强制低于版本】留空或设置为0则判定为不强制更新
        //3.当【强制等于版本】有设定值，且【当前内部版本号】等于设定值，判定为强制更新
        //4.【强制等于版本】留空或设置为0则判定为不强制更新

        UpdateInfo(
            latestVersion = configMap["最新版本"]?.toIntOrNull() ?: 0,
            versionName = configMap["版本号"] ?: "",
            updateLog = configMap["更新简介"] ?: "",
            downloadUrl = configMap["下载地址"] ?: "",
            isForce = forceCheck
        )
    } catch (e: Exception) {
        null
    }
}

/**
 * Same download-and-parse pattern as fetchUpdateInfo, applied to the notice text, with the same
 * blocking and null-on-failure behaviour.
 */
fun fetchNoticeInfo(): NoticeInfo? {
    return try {
        val configUrl = URL("https://sample.example/app/messages/messages.txt")
        val configText = configUrl.readText(Charsets.UTF_8)

        val regex = "\\[(.*?)\\]:\"(.*?)\"".toRegex()
        val configMap = regex.findAll(configText).associate { it.groupValues[1] to it.groupValues[2] }

        // Every field has a fallback, so a reachable text with missing keys still gives a
        // NoticeInfo. The three switches are true only for the exact value 1; any other value, or
        // an absent key, reads as off.
        NoticeInfo(
            id = configMap["ID"] ?: "0",
            show = (configMap["总开关"] ?: "0") == "1",
            title = configMap["标题"] ?: "公告",
            content = configMap["正文"] ?: "",
            time = configMap["时间"] ?: "",
            linkShow = (configMap["超链接开关"] ?: "0") == "1",
            linkText = configMap["超链接文本"] ?: "查看详情",
            linkUrl = configMap["超链接指向"] ?: "",
            marquee = (configMap["跑马灯"] ?: "0") == "1"
        )
    } catch (e: Exception) { null }
}

// --- 弹窗组件 ---
@Composable
fun NoticeAlertDialog(info: NoticeInfo, isManual: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Multi-line text arrives as a literal backslash-n with one space on each side, since an entry
    // cannot span lines. Example: a \n b becomes a, a line break, then b; a backslash-n without
    // those spaces is left as it is.
    val formattedContent = remember(info.content) { info.content.replace(" \\n ", "\n") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(info.title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // The time line shows only when non-empty, and the link only when its switch is on
                // and it has a target.
                if (info.time.isNotEmpty()) {
                    Text(info.time, color = Color.Gray, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                }
                Text(formattedContent)
                if (info.linkShow && info.linkUrl.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = info.linkText,
                        color = Color(0xFF1E88E5),
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable {
                            // Opens the link with a generic VIEW intent, leaving the choice of app
                            // to the system.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.linkUrl)))
                        }
                    )
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("确定") } },
        dismissButton = {
            if (!isManual) {
                // Offered only for notices shown without user action. It stores the notice id
                // under ignored_notice_id in the app_config preferences with apply(), which writes
                // in the background, then closes the dialog.
                TextButton(onClick = {
                    context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                        .edit().putString("ignored_notice_id", info.id).apply()
                    onDismiss()
                }) { Text("不再提示") }
            }
        }
    )
}

/**
 * Update prompt whose behaviour depends on isForce. A normal update can be dismissed or ignored. A
 * forced one cannot be dismissed, offers only update or exit, and a long press on its title opens
 * a second dialog that takes text input; the empty onClick is there because combinedClickable
 * requires one.
 */
@Composable
fun UpdateAlertDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val formattedLog = remember(info.updateLog) { info.updateLog.replace(" \\n ", "\n") }

    // Held as state objects, not only as delegates, so they can be passed to loadPasswordSkip
    // below.
    val showDialogState = remember { mutableStateOf(false) } // 用于控制二级弹窗
    val inputTextState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf("") }
    val isLoadingState = remember { mutableStateOf(false) } // 用于二级弹窗的加载状态
    var showDialog by showDialogState
    var inputText by inputTextState
    var errorMessage by errorMessageState
    var isLoading by isLoadingState

    // For a forced update, tapping outside or pressing Back does nothing, so the dialog stays
    // until the user updates or exits.
    AlertDialog(
        onDismissRequest = { if(!info.isForce) onDismiss() },
        title = {
            Text(
                "检测到可用更新",
                // 强制更新时长按标题打开二级弹窗
                modifier = Modifier.combinedClickable(
                    onClick = {},
                    onLongClick = {
                        if (info.isForce) showDialog = true
                    }
                )
            )
        },
        text = {
            Column {
                Text("版本：${info.versionName}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(formattedLog, fontSize = 14.sp)
                if (info.isForce) {
                    Spacer(Modifier.height(12.dp))
                    Text("此版本为强制更新", color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
            }) {
                // The update button opens downloadUrl in whatever app handles it and leaves this
                // dialog open, so a forced update still holds the app when the user comes back.
                Text("立即更新")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                if (info.isForce) {
                    (context as? Activity)?.finish()
                } else {
                    onDismiss()
                }
            }) {

                // For a forced update the button finishes the activity when the context is an
                // Activity and is labelled as exit; otherwise it closes the dialog through
                // onDismiss and is labelled as ignore.
                Text(if (info.isForce) "退出程序" else "忽略")
            }
        }
    )

    // --- 二级弹窗：内分支测试 ---
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("内分支测试") },
            text = {
                Column {
                    // Each edit clears errorMessage, so an error from the previous attempt
                    // disappears as soon as the input changes.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { inputText = it; errorMessage = "" },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("请输入") },
                        singleLine = true
                    )
                    if (errorMessage.isNotEmpty()) {
                        Text(
                            text = errorMessage,
                            color = Color.Red,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                    // Shown while a submission runs; the same flag disables the confirm button.
                    if (isLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !isLoading,
                    onClick = {
                        isLoading = true
                        scope.launch(Dispatchers.IO) {
                            // Runs on IO. Results return through the states for the loading flag,
                            // the dialog visibility and the error text, and onDismiss is passed
                            // along too.
                            loadPasswordSkip(onDismiss, isLoadingState, inputTextState, showDialogState, errorMessageState)
                        }
                    }
                ) {
                    // isLoading is set before the coroutine starts, so a second tap cannot launch
                    // another submission while one runs.
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    // Cancel closes only this secondary dialog; the update dialog underneath stays
                    // open.
                    Text("取消")
                }
            }
        )
    }
}
