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

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it happens before any composable is created.
        BlogAppConfig.init(this)
        enableEdgeToEdge()
        setContent {
            睿朗的秘密基地Theme {
                MainContent(this@MainActivity)
            }
        }
    }

    /**
     * Schedules NotificationWorker every hour; called from the startup check and from the
     * permission callback.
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

        // The unique name with KEEP means repeated calls, on every launch and every grant, leave
        // the existing schedule and its hourly period untouched instead of restarting it. The
        // worker only runs while a network is connected.
        androidx.work.WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "NoticeCheck", androidx.work.ExistingPeriodicWorkPolicy.KEEP, work
            )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainContent(activity: MainActivity) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 通知状态
    var notifEnabled     by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // True means the app is still subject to battery optimization. These start values are read
    // once; the resume observer keeps them current.
    var batteryOptActive by remember {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mutableStateOf(!pm.isIgnoringBatteryOptimizations(context.packageName))
    }
    // Dismissing a strip hides it across configuration changes, but a fresh launch shows it again.
    var hasAskedNotif    by rememberSaveable { mutableStateOf(false) }
    var hasAskedBattery  by rememberSaveable { mutableStateOf(false) }

    // 每次回到前台刷新通知开关与电池优化状态
    DisposableEffect(Unit) {
        // Refreshing on ON_RESUME picks up changes the user made in system settings opened from
        // the alert strips, so a strip disappears once the setting is turned on.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                notifEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                batteryOptActive = !pm.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        // The cast holds only while LocalContext is the hosting activity; a wrapped context here
        // would throw ClassCastException. The observer is removed on dispose so it never outlives
        // this composition.
        val lifecycle = (context as ComponentActivity).lifecycle
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // 通知权限请求器（Android 13+）
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notifEnabled = granted
        // On denial the worker is not scheduled, and notifEnabled stays false, so the notification
        // strip keeps showing.
        if (granted) activity.startNotificationWorker(context)
    }

    // 启动时请求通知权限，已授权则直接启动通知检查任务
    LaunchedEffect(Unit) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the worker starts
        // directly. It also starts directly when the permission is already granted.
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
    var promotedNoticeRequested by rememberSaveable { mutableStateOf(false) }
    var updateInfo          by remember { mutableStateOf<UpdateInfo?>(null) }
    var showUpdateDialog    by remember { mutableStateOf(false) }
    var promotedNotice      by remember { mutableStateOf<NoticeInfo?>(null) }
    var noticeInfo          by remember { mutableStateOf<NoticeInfo?>(null) }
    var showNoticeDialog    by remember { mutableStateOf(false) }
    var isManualNotice      by remember { mutableStateOf(false) }
    var showAboutDialog     by remember { mutableStateOf(false) }
    var isCheckingUpdate by remember { mutableStateOf(false) }

    val currentBackStack = navController.currentBackStackEntryAsState().value
    val currentRoute     = currentBackStack?.destination?.route
    // destination.route holds the route template, not the filled path, so detail pages are matched
    // by the literal "detail/{gid}". With chrome hidden the padding is zero, so splash and detail
    // draw edge to edge.
    val showChrome      = currentRoute != "splash" && currentRoute != "detail/{gid}"

    Scaffold(
        topBar = {
            if (showChrome) {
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
                                navController.navigate("list") {
                                    // Popping "list" inclusively also removes "status" above it,
                                    // so the back stack never holds more than one list entry.
                                    popUpTo("list") { inclusive = true }
                                }
                            }
                        },
                        icon  = { Text("⌂") }, label = { Text("列表") }
                    )
                    // "status" is pushed on top of "list", so Back returns to the list. The route
                    // check prevents duplicate status entries.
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
                SplashScreen(onFinished = {
                    navController.navigate("list") {
                        // Removing splash keeps Back from "list" from returning to it.
                        popUpTo("splash") { inclusive = true }
                    }
                })
            }

            composable("list") {
                // 首次进入列表时检查更新与公告
                LaunchedEffect(Unit) {
                    // The flag is set before the fetch starts, so entering "list" again while the
                    // request runs, or after Back from detail, never fetches twice. It survives
                    // recreation, but the fetched results are held with remember, so after
                    // recreation they start out null and are not fetched again.
                    if (!promotedNoticeRequested) {
                        promotedNoticeRequested = true
                        // The composable-level scope keeps this fetch alive after navigating away
                        // from "list". The notice request waits for the update check to finish,
                        // and both results are applied together on Main.
                        scope.launch(Dispatchers.IO) {
                            val update = checkUpdate(context)
                            val notice = fetchNotice(context)
                            withContext(Dispatchers.Main) {
                                if (update != null) { updateInfo = update; showUpdateDialog = true }
                                // This is stored even when null, so the notice button in the about
                                // dialog falls back to a toast.
                                promotedNotice = notice
                                if (notice != null) { noticeInfo = notice; showNoticeDialog = true }
                            }
                        }
                    }
                }
                Column {
                    if (!notifEnabled && !hasAskedNotif) {
                        AlertStrip(
                            "\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f,\u70b9\u51fb\u5f00\u542f >>",
                            {
                                // These literal strings equal
                                // Settings.ACTION_APP_NOTIFICATION_SETTINGS and
                                // Settings.EXTRA_APP_PACKAGE.
                                val intent = Intent()
                                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                                intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                                context.startActivity(intent)
                            },
                            { hasAskedNotif = true }
                        )
                    }
                    if (batteryOptActive && !hasAskedBattery) {
                        AlertStrip(
                            "\u672a\u5f00\u542f\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355,\u70b9\u51fb\u5f00\u542f\u4ee5\u9632\u901a\u77e5\u5ef6\u8fdf >>",
                            {
                                // If the direct per-app request can't be started, the general
                                // battery optimization list is opened instead.
                                try {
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
                    NativeBlogScreen(
                        tab            = selectedTab,
                        notice         = promotedNotice,
                        onTab          = { selectedTab = it },
                        onNotice       = {
                            noticeInfo = promotedNotice
                            isManualNotice = true
                            showNoticeDialog = true
                        },
                        onOpenDetail   = { gid -> navController.navigate("detail/$gid") }
                    )
                }
            }

            composable("status") {
                StatusScreen()
            }

            composable(
                route     = "detail/{gid}",
                arguments = listOf(navArgument("gid") { type = NavType.StringType })
            ) { backStack ->
                val gid = backStack.arguments?.getString("gid") ?: ""
                PostDetailScreen(gid = gid, onBack = { navController.popBackStack() })
            }
        }

        // 关于弹窗
        if (showAboutDialog) {
            AlertDialog(
                onDismissRequest = {
                    if (!isCheckingUpdate) showAboutDialog = false
                },
                confirmButton = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Disabling the button while a check runs prevents overlapping checks. A
                        // null result just ends the spinner with no dialog.
                        TextButton(
                            onClick = {
                                isCheckingUpdate = true
                                scope.launch(Dispatchers.IO) {
                                    val update = checkUpdate(context)
                                    withContext(Dispatchers.Main) {
                                        isCheckingUpdate = false
                                        if (update != null) { updateInfo = update; showUpdateDialog = true }
                                    }
                                }
                            },
                            enabled = !isCheckingUpdate
                        ) { Text("检查更新") }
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
            // The null check in the condition guarantees updateInfo is non-null here.
            UpdateAlertDialog(updateInfo!!, { showUpdateDialog = false })
        }

        // 公告弹窗
        if (showNoticeDialog && noticeInfo != null) {
            // isManualNotice tells the dialog whether the user opened it. It is reset on dismiss
            // so a later automatic notice isn't treated as manual.
            NoticeAlertDialog(noticeInfo!!, isManualNotice, {
                showNoticeDialog = false
                isManualNotice = false
            })
        }
    }
}
