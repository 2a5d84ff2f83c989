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

class SettingsActivity : ComponentActivity() {

    /**
     * TopAppBar needs the experimental Material3 opt-in, and the lint suppression covers the
     * battery optimization request intent below.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            睿朗的秘密基地Theme {
                val context = LocalContext.current
                var showThemeModeDialog by remember { mutableStateOf(false) }
                var showThemeColorDialog by remember { mutableStateOf(false) }

                // These are only starting values; the resume observer below keeps them current.
                var notificationsEnabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
                var batteryOptimizationIgnored by remember { mutableStateOf((context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)) }

                // Notification and battery settings are changed outside the app, so both flags are
                // re-read on every ON_RESUME; without this, the alert strips would stay stale
                // after returning from system settings.
                DisposableEffect(Unit) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                            batteryOptimizationIgnored = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
                        }
                    }
                    lifecycle.addObserver(observer)
                    // Removing the observer when this composition leaves keeps the activity
                    // lifecycle from holding a callback into disposed state.
                    onDispose {
                        lifecycle.removeObserver(observer)
                    }
                }

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { MRStrings.settingsAppbar() },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) {
                                    MRText29()
                                }
                            }
                        )
                    }
                ) { innerPadding ->
                    Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
                        // The strip disappears on its own once the user enables notifications and
                        // comes back, through the resume refresh.
                        if (!notificationsEnabled) {
                            SettingsAlertStrip("通知权限未开启,点击开启 >>") {
                                val intent = Intent().apply {
                                    // EXTRA_APP_PACKAGE selects this app's page in notification
                                    // settings rather than the global one.
                                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                }
                                context.startActivity(intent)
                            }
                        }
                        if (!batteryOptimizationIgnored) {
                            SettingsAlertStrip("未开启电池优化白名单,点击开启以防通知延迟 >>") {
                                // The direct request screen may have no handler on some devices;
                                // any exception falls back to the general battery optimization
                                // list.
                                try {
                                    // The request action reads the target app from a "package:"
                                    // URI in the intent data.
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

                        ListItem(
                            headlineContent = { Text("色彩模式") },
                            modifier = Modifier.clickable { showThemeModeDialog = true },
                            leadingContent = { Text("当前:${BlogAppConfig.currentThemeMode}") }
                        )
                        ListItem(
                            headlineContent = { Text("色彩\uD83D\uDD25") },
                            modifier = Modifier.clickable { showThemeColorDialog = true },
                            leadingContent = { Text("当前:${if (BlogAppConfig.dynamicColor) "Monet \uD83D\uDE02" else "Custom"}") }
                        )
                    }

                    if (showThemeModeDialog) {
                        // Because this is remembered inside the if, it is rebuilt from the stored
                        // mode each time the dialog opens, so an unconfirmed choice is dropped on
                        // cancel or dismiss.
                        var tempMode by remember { mutableIntStateOf(BlogAppConfig.themeMode.intValue) } // 0: System, 1: Light, 2: Dark
                        AlertDialog(
                            onDismissRequest = { showThemeModeDialog = false },
                            title = { MRStrings.settingsEnum() },
                            text = {
                                Column {
                                    // The list position is the stored mode value (0 system, 1
                                    // light, 2 dark), so this order must match the numbering in
                                    // BlogAppConfig.
                                    val modes = listOf("跟随系统", "始终浅色模式", "始终深色模式")
                                    // Clicking the row or the radio button both set the same
                                    // index, so either target selects the mode.
                                    modes.forEachIndexed { index, modeName ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth()
                                                .clickable { tempMode = index }
                                                .padding(vertical = 8.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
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
                                }) { MRStrings.close() }
                            },
                            dismissButton = {
                                TextButton(onClick = { showThemeModeDialog = false }) { MRStrings.cancel() }
                            }
                        )
                    }

                    if (showThemeColorDialog) {
                        // Both values are saved together on confirm, so the custom color is kept
                        // even when dynamic color is chosen.
                        ThemeColorDialog({ showThemeColorDialog = false }) { isDynamic, customColor ->
                            BlogAppConfig.updateDynamicColor(context, isDynamic)
                            BlogAppConfig.updateCustomColor(context, customColor)
                            // The dialog closes only after both updates have run.
                            showThemeColorDialog = false
                        }
                    }
                }
            }
        }
    }
}
