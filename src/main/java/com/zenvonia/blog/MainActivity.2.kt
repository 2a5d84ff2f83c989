package com.zenvonia.blog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val APP_DISPLAY_NAME = "阿明的小窝"
/**
 * Compared with the remote 强制低于版本 and 强制等于版本 values. It must be raised with every release, or the
 * forced-update rules match the wrong build.
 */
const val CURRENT_VERSION_CODE = 11
const val CURRENT_VERSION_NAME = "1.1.1"

// --- 警告条 ---
@Composable
fun AlertStrip(text: String, onStripClick: () -> Unit, onCloseClick: () -> Unit) {
    // Modifier order matters: the outer padding acts as a margin, clip comes before background and
    // clickable so the colour and ripple follow the rounded shape, and the last padding is inner
    // spacing.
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
    // Keyed on Unit, so the timer runs once each time the splash enters composition and calls
    // onTimeout after 1.2 s.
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
    var articles by remember { mutableStateOf(listOf<Article>()) }
    var isLoading by remember { mutableStateOf(true) } // 加载状态

    // 核心：当页码改变时，在后台拉取数据
    LaunchedEffect(pageState) {
        // Setting this first keeps the previous page's list from showing while the new page loads.
        isLoading = true // 换页前现将状态调为loading

        // 异步线程获取并刷新
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher. The list and the loading flag come back only through
            // these two setters.
            loadArticlesPage(pageState, { articles = it }, { isLoading = it })
        }
    }

    // 加载 UI 或 列表 UI
    if (isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Needs all three: a fetched notice (not null), the master switch and the marquee
            // switch.
            if (noticeInfo != null && noticeInfo.show && noticeInfo.marquee) {
                item { MarqueeNotice(noticeInfo, onNoticeClick) }
            }

            items(articles) { article ->
                ArticleItem(article, { onArticleClick(article.id) })
            }

            item {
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
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "公告", modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // clipToBounds hides the part of the title that is offset outside the box.
        BoxWithConstraints(Modifier.weight(1f).clipToBounds()) {
            val maxWidth = constraints.maxWidth.toFloat()
            // Keyed on the title, so a new title resets the width to 0 and stops the animation
            // until the next text layout reports a width.
            val textWidth = remember(notice.title) { mutableStateOf(0f) }
            val infiniteTransition = rememberInfiniteTransition(label = "marquee")
            // The title scrolls only when its measured width is wider than the box. Otherwise it
            // stays at offset 0.
            val offset = if (textWidth.value > maxWidth) {
                infiniteTransition.animateFloat(
                    initialValue = maxWidth, targetValue = -textWidth.value,
                    animationSpec = infiniteRepeatable(animation = tween(((textWidth.value + maxWidth) * 12.0f).toInt(), easing = LinearEasing), repeatMode = RepeatMode.Restart),
                    label = "offset"
                )
            } else { remember { mutableStateOf(0f) } }

            Text(text = notice.title, modifier = Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }, fontSize = 14.sp, softWrap = false, maxLines = 1, onTextLayout = { textWidth.value = it.size.width.toFloat() })
        }
    }
}

// --- 文章详情 ---
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(gid: String, onBack: () -> Unit) {
    var contentHtml by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("加载中...") }
    var webView by remember { mutableStateOf<WebView?>(null) }

    // 资源回收
    DisposableEffect(Unit) {
        // Frees the WebView when the screen leaves composition and drops the reference so it is
        // not destroyed twice.
        onDispose {
            webView?.destroy()
            webView = null
        }
    }

    // 核心：加载 HTML/数据
    LaunchedEffect(gid) {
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
            AndroidView(factory = { factoryContext ->
                WebView(factoryContext).apply {
                    // Keeps the reference that onDispose uses to destroy this WebView.
                    webView = this
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        loadWithOverviewMode = true
                        useWideViewPort = true
                    }
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    webViewClient = WebViewClient()
                    webChromeClient = WebChromeClient()
                    // The style block is put in front of the article HTML. The CSS variables
                    // switch colours with prefers-color-scheme, and the transparent WebView
                    // background lets the page colour show.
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
                    // Relative links and image paths in the article resolve against this base URL.
                    loadDataWithBaseURL("https://blog.sample.example/", htmlStyle, "text/html", "UTF-8", null)
                }
            }, modifier = Modifier.padding(innerPadding).fillMaxSize())
        }
    }
}

// --- 列表项组件 ---
@Composable
fun ArticleItem(article: Article, onClick: () -> Unit) {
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
            // The list of URLs above and the context go to openLinksWebViewClient, which handles
            // link navigation for this page.
            webViewClient = openLinksWebViewClient(internalDomains, context)
            loadUrl("https://sleep.sample.example/?from=app")
        }
    }, modifier = Modifier.fillMaxSize())
}

fun fetchUpdateInfo(): UpdateInfo? {
    // Blocking network read, so call this off the main thread. Any failure (network, bad URL,
    // decoding) returns null instead of a partial UpdateInfo.
    return try {
        val configUrl = URL("https://sample.example/app/update/update_data.txt")
        val configText = configUrl.readText(Charsets.UTF_8)

        // Matches lines like [key]:"value". Both groups are lazy, so a value ends at its first
        // double quote, and `.` does not match newlines, so a value stays on one line. With
        // duplicate keys, associate keeps the last one.
        val regex = "\\[(.*?)\\]:\"(.*?)\"".toRegex()
        val configMap = regex.findAll(configText).associate { it.groupValues[1] to it.groupValues[2] }

        // 获取强制更新相关版本号
        val forceEqual = configMap["强制等于版本"]?.toIntOrNull() ?: 0
        val forceBelow = configMap["强制低于版本"]?.toIntOrNull() ?: 0
        // Worked example with CURRENT_VERSION_CODE 11: 强制低于版本 "12" forces the update (11 < 12),
        // and 强制等于版本 "11" forces it too. A missing key, an empty value or a non-number becomes 0
        // and switches that rule off.
        val forceCheck = (forceBelow != 0 && CURRENT_VERSION_CODE < forceBelow) || (forceEqual != 0 && CURRENT_VERSION_CODE == forceEqual)
         //强制更新的核心逻辑：
        //1.当【强制低于版本】有设定值，且【当前内部版本号】低于设定值，判定为强制更新
        //2.【强制低于版本】留空或设置为0则判定为不强制更新
        //3.当【强制等于版本】有设定值，且【当前内部版本号】等于设定值，判定为强制更新
        //4.【强制等于版本】留空或设置为0则判定为不强制更新

        UpdateInfo(
            latestVersionCode = configMap["最新版本"]?.toIntOrNull() ?: 0,
            versionName = configMap["版本号"] ?: "",
            updateLog = configMap["更新简介"] ?: "",
            downloadUrl = configMap["下载地址"] ?: "",
            isForce = forceCheck
        )
    } catch (e: Exception) {
        null
    }
}

fun fetchNoticeInfo(): NoticeInfo? {
    // Same [key]:"value" format as the update file. A missing switch counts as "0", so 总开关, 超链接开关
    // and 跑马灯 are on only when the value is exactly "1". Any exception returns null.
    return try {
        val configUrl = URL("https://sample.example/app/messages/messages.txt")
        val configText = configUrl.readText(Charsets.UTF_8)

        val regex = "\\[(.*?)\\]:\"(.*?)\"".toRegex()
        val configMap = regex.findAll(configText).associate { it.groupValues[1] to it.groupValues[2] }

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
    // Config values are single-line, so the literal sequence space, backslash, n, space marks a
    // line break. Example: "a \n b" becomes "a", newline, "b".
    val formattedContent = remember(info.content) { info.content.replace(" \\n ", "\n") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(info.title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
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
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.linkUrl)))
                        }
                    )
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("确定") } },
        dismissButton = {
            if (!isManual) {
                // Offered only on the automatic popup, not when the notice is opened by hand. It
                // stores the id under ignored_notice_id in app_config, and a new id is needed to
                // show the notice again.
                TextButton(onClick = {
                    context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                        .edit().putString("ignored_notice_id", info.id).apply()
                    onDismiss()
                }) { Text("不再提示") }
            }
        }
    )
}

@Composable
fun UpdateAlertDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val formattedLog = remember(info.updateLog) { info.updateLog.replace(" \\n ", "\n") }

    var showDialog by remember { mutableStateOf(false) } // 用于控制二级弹窗
    var inputText by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) } // 用于二级弹窗的加载状态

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
                            // Runs on IO. Results return through the setters for the error text,
                            // the dialog visibility and the loading flag, and onDismiss is passed
                            // along too.
                            updateAlertDialogRequest(onDismiss, inputText, { errorMessage = it }, { showDialog = it }, { isLoading = it })
                        }
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("取消")
                }
            }
        )
    }
}
