/*
 * Builds the settings screen in Compose. It shows red warning strips while notifications are off
 * or battery optimization still applies, and a long-press on the section label queues a one-off
 * NotificationWorker. Two list entries open dialogs for the light/dark mode and for the color
 * scheme. The two permission flags are remembered state that is read again on every resume, so a
 * strip disappears once the user comes back from the system settings page with the permission
 * granted. Both dialogs edit local copies of the theme values and write them through
 * BlogAppConfig's update methods only when confirmed, so cancelling leaves the saved values
 * untouched.
 */
package com.zenvonia.blog

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.zenvonia.blog.ui.theme.睿朗的秘密基地Theme
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/**
 * The activity has no fields of its own. All screen state is plain `remember` state inside
 * setContent, so open dialogs and unsaved choices are lost if the activity is recreated.
 */
class SettingsActivity : ComponentActivity() {

    @OptIn(ExperimentalMaterial3Api::class)
    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            睿朗的秘密基地Theme {
                val context = LocalContext.current
                // Each flag decides whether its dialog is in the composition. Setting it to false
                // removes the dialog and discards that dialog's remembered draft state.
                var showThemeModeDialog by remember { mutableStateOf(false) }
                var showThemeColorDialog by remember { mutableStateOf(false) }

                // These initial reads happen once, on first composition. Without the resume
                // observer below, they would stay stale after the user changes the setting in
                // system settings.
                var notificationsEnabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
                var batteryOptimizationIgnored by remember { mutableStateOf((context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)) }

                // Keying on Unit registers the observer once for as long as this content stays
                // composed. onDispose removes it, so a disposed composition stops receiving
                // lifecycle events.
                DisposableEffect(Unit) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            // ON_RESUME also fires when the user comes back from the settings
                            // pages opened by the strips. Re-reading here makes the strips reflect
                            // the new state without restarting the screen.
                            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                            batteryOptimizationIgnored = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
                        }
                    }
                    // `lifecycle` is the activity's own lifecycle, captured from the enclosing
                    // ComponentActivity.
                    lifecycle.addObserver(observer)
                    onDispose {
                        lifecycle.removeObserver(observer)
                    }
                }

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { SettingsTexts.settingsAppbar() },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) {
                                    SharedComposables.backIcon()
                                }
                            }
                        )
                    }
                ) { innerPadding ->
                    Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
                        // The strip is shown only while the flag is false. It opens this app's
                        // notification settings page, identified by EXTRA_APP_PACKAGE.
                        if (!notificationsEnabled) {
                            SettingsAlertStrip("通知权限未开启,点击开启 >>") {
                                val intent = Intent().apply {
                                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                }
                                context.startActivity(intent)
                            }
                        }
                        // The same pattern applies to battery optimization. Granting the exemption
                        // flips the flag on the next resume and hides the strip.
                        if (!batteryOptimizationIgnored) {
                            SettingsAlertStrip("未开启电池优化白名单,点击开启以防通知延迟 >>") {
                                // The first choice is the direct per-package request dialog. If
                                // starting it throws, for example because no activity handles the
                                // action, the code falls back to the general battery-optimization
                                // list where the user picks the app manually.
                                try {
                                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = "package:${context.packageName}".toUri() }
                                    context.startActivity(intent)
                                } catch (_: Exception) { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                            }
                        }

                        // Long-pressing the header enqueues a one-off notification check
                        Text("个性化", modifier = Modifier.padding(16.dp).pointerInput(Unit) { detectTapGestures (onLongPress = {
                            val workManager = WorkManager.getInstance(context)
                            workManager.enqueue(OneTimeWorkRequestBuilder<NotificationWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
                            Toast.makeText(context, "已完成", Toast.LENGTH_SHORT).show()
                        }) }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)

                        // The leading text shows the raw stored integer (0, 1 or 2), not the
                        // mode's display name.
                        ListItem(
                            headlineContent = { Text("色彩模式") },
                            modifier = Modifier.clickable { showThemeModeDialog = true },
                            leadingContent = { Text("当前:${BlogAppConfig.themeMode.intValue}") }
                        )
                        // The label depends only on useDynamicColor. A custom color is summarized
                        // as "Custom" without showing which color.
                        ListItem(
                            headlineContent = { Text("色彩\uD83D\uDD25") },
                            modifier = Modifier.clickable { showThemeColorDialog = true },
                            leadingContent = { Text("当前:${if (BlogAppConfig.useDynamicColor.value) "Monet \uD83D\uDE02" else "Custom"}") }
                        )
                    }

                    // The mode is applied only through the confirm button. Dismissing by tapping
                    // outside or pressing cancel just closes the dialog.
                    if (showThemeModeDialog) {
                        // tempMode is remembered inside the `if`, so it is reseeded from the saved
                        // mode each time the dialog opens and does not carry over a previously
                        // cancelled choice.
                        var tempMode by remember { mutableIntStateOf(BlogAppConfig.themeMode.intValue) } // 0: System, 1: Light, 2: Dark
                        AlertDialog(
                            onDismissRequest = { showThemeModeDialog = false },
                            title = { SettingsTexts.themeModeTitle() },
                            text = {
                                Column {
                                    val modes = listOf("跟随系统", "始终浅色模式", "始终深色模式")
                                    // The list index is the stored mode value, so reordering
                                    // `modes` would change which integer each label saves. For
                                    // example, tapping the third row sets tempMode to 2.
                                    modes.forEachIndexed { index, modeName ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth()
                                                .clickable { tempMode = index }
                                                .padding(vertical = 8.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // Both the whole row and the radio button set the same
                                            // index, so either tap target selects the option.
                                            RadioButton(
                                                selected = (tempMode == index),
                                                onClick = { tempMode = index }
                                            )
                                            Text(text = modeName, modifier = Modifier.padding(start = 8.dp))
                                        }
                                    }
                                }
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    BlogAppConfig.updateThemeMode(context, tempMode)
                                    showThemeModeDialog = false
                                }) { SharedComposables.closeButtonText(this) }
                            },
                            dismissButton = {
                                TextButton(onClick = { showThemeModeDialog = false }) { SharedComposables.cancelText(this) }
                            }
                        )
                    }

                    if (showThemeColorDialog) {
                        // The first lambda is onDismiss and the trailing lambda is onConfirm.
                        // Confirming always writes both the dynamic flag and the custom color,
                        // even when dynamic color is on, so the last picked color is kept.
                        ThemeColorDialog({ showThemeColorDialog = false }) { isDynamic, customColor ->
                            BlogAppConfig.updateDynamicColor(context, isDynamic)
                            BlogAppConfig.updateCustomColor(context, customColor)
                            showThemeColorDialog = false
                        }
                    }
                }
            }
        }
    }
}

/**
 * 警报条组件
 */
@Composable
fun SettingsAlertStrip(text: String, onClick: () -> Unit) {
    // The modifier order matters. The outer padding comes before clip and background, so it stays
    // transparent spacing. The inner 12.dp padding comes after clickable, so the whole tinted area
    // reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFFFEBEE)) // 淡红色背景
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the text next to the icon carries the message.
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFD32F2F) // 深红色图标
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = Color(0xFFD32F2F), // 深红色文字
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The dialog keeps draft values for the dynamic switch, the selected color and the hex text. It
 * hands the switch state and the color to onConfirm only from the confirm button, and onDismiss
 * discards them.
 */
@Composable
fun ThemeColorDialog(onDismiss: () -> Unit, onConfirm: (Boolean, Color) -> Unit) {
    // Both drafts are seeded once from BlogAppConfig when the dialog enters composition, and are
    // not re-read if the config changes while it is open.
    val isDynamic = remember { mutableStateOf(BlogAppConfig.useDynamicColor.value) }
    val selectedColor = remember { mutableStateOf(BlogAppConfig.customSavedColor.value) }

    // 状态：十六进制颜色值
    val hexValue = remember {
        // The mask drops the alpha byte so the text always has six digits. For example,
        // Color(0xFF6750A4).toArgb() masked with 0xFFFFFF gives 0x6750A4, which formats as
        // "#6750A4".
        mutableStateOf(
            String.format(
                "#%06X",
                0xFFFFFF and selectedColor.value.toArgb()
            )
        )
    }

    // This handler is captured during composition, so the click callback below can open the link
    // without reading a composition local.
    val uriHandler = LocalUriHandler.current // 获取 URI 处理器

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("外观设置") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("自动取色 (莫奈取色)", fontWeight = FontWeight.Bold)
                        Text("自动使用壁纸的主题色", fontSize = 11.sp, color = Color.Gray)
                    }
                    // Toggling the switch only changes the draft. Nothing is saved until confirm.
                    Switch(checked = isDynamic.value, onCheckedChange = { isDynamic.value = it })
                }

                // 预设方案循环
                if (!isDynamic.value || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // The preset section is hidden only when dynamic color is on and the device is
                    // at API level S or above. On older devices it stays visible regardless of the
                    // switch.
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("预设方案", style = MaterialTheme.typography.bodySmall)
                    val presetColors = listOf(
                        Color(0xFF6750A4), Color(0xFF006494), Color(0xFF006A60),
                        Color(0xFF944B00), Color(0xFFB91D1D), Color(0xFF526600),
                        Color(0xFF7D4E7C), Color(0xFF425E91)
                    )
                    // FlowRow wraps the 38.dp swatches onto extra lines when the dialog is too
                    // narrow for all eight.
                    FlowRow(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The selected swatch is found by Color equality with selectedColor. A
                        // hex-typed color that equals a preset also gets that swatch's 3.dp
                        // outline, and every other swatch gets a zero-width border.
                        presetColors.forEach { color ->
                            Box(
                                modifier = Modifier
                                    .size(38.dp)
                                    .clip(CircleShape)
                                    .background(color)
                                    .border(
                                        width = if (selectedColor.value == color) 3.dp else 0.dp,
                                        color = MaterialTheme.colorScheme.outline,
                                        shape = CircleShape
                                    )
                                    .clickable {
                                        // A swatch tap updates both the color and the hex text,
                                        // using the same alpha-dropping format as the initial
                                        // value, so the two stay consistent.
                                        selectedColor.value = color
                                        // 同步更新十六进制显示
                                        hexValue.value = String.format(
                                            "#%06X",
                                            0xFFFFFF and color.toArgb()
                                        )
                                    }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // The text always takes whatever was typed, but selectedColor changes only for
                    // a complete "#RRGGBB" string. For example, "#12AB" is shown but leaves the
                    // previous color in place. Confirming then saves that previous color, not the
                    // partial text.
                    OutlinedTextField(
                        value = hexValue.value,
                        onValueChange = { newValue ->
                            // 逻辑：只有当输入的是以 # 开头且长度符合 6 位时，才尝试解析
                            hexValue.value = newValue
                            val regex = "^#[0-9A-Fa-f]{6}$".toRegex()
                            if (newValue.matches(regex)) {
                                try {
                                    // For a six-digit input, parseColor returns a fully opaque
                                    // color, so a typed color never carries transparency.
                                    selectedColor.value = Color(android.graphics.Color.parseColor(newValue))
                                } catch (e: Exception) {
                                    // 解析失败不处理，防止闪退
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        label = { Text("HEX 颜色值") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // 引导链接
                    Text(
                        text = "点击前往复制更多颜色的编码>>",
                        color = Color(0xFF1E88E5),
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .clickable {
                                // Opens an external color-code page through the platform URI
                                // handler. The chosen code must be pasted back into the hex field
                                // by hand.
                                uriHandler.openUri("https://photokit.com/colors/color-picker/?lang=zh")
                            }
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(isDynamic.value, selectedColor.value) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
