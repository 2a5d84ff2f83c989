package com.zenvonia.blog

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 警报条组件
 */
@Composable
fun SettingsAlertStrip(text: String, onClick: () -> Unit) {
    // The outer padding before clip acts as a margin outside the tap area. clickable comes after
    // clip, so the ripple follows the rounded shape, and the final padding sits inside the
    // tappable area.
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
        // The icon is decorative since the text beside it carries the message.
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

@Composable
fun ThemeColorDialog(onDismiss: () -> Unit, onConfirm: (Boolean, Color) -> Unit) {
    // Dialog edits use copies of the saved config. Nothing is written back here; only onConfirm
    // hands the values out, so dismissing discards them.
    val isDynamic = remember { mutableStateOf(BlogAppConfig.useDynamicColor.value) }
    val selectedColor = remember { mutableStateOf(BlogAppConfig.customSavedColor.value) }

    // 状态：十六进制颜色值
    val hexValue = remember {
        // The mask drops the alpha byte and %06X zero-pads to six digits. For example,
        // Color(0xFF006494).toArgb() masked gives 0x006494, shown as "#006494".
        mutableStateOf(
            String.format(
                "#%06X",
                0xFFFFFF and selectedColor.value.toArgb()
            )
        )
    }

    // The handler is read during composition because the clickable lambda below cannot read
    // composition locals.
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
                    Switch(checked = isDynamic.value, onCheckedChange = { isDynamic.value = it })
                }

                // 预设方案循环
                if (!isDynamic.value || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // Below Android 12 (S) the presets stay visible even with the switch on, so
                    // the user can still pick a fallback color there.
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("预设方案", style = MaterialTheme.typography.bodySmall)
                    val presetColors = listOf(
                        Color(0xFF6750A4), Color(0xFF006494), Color(0xFF006A60),
                        Color(0xFF944B00), Color(0xFFB91D1D), Color(0xFF526600),
                        Color(0xFF7D4E7C), Color(0xFF425E91)
                    )
                    FlowRow(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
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
                                        // Preset selection is by value equality, so a typed hex
                                        // equal to a preset also draws that preset's border.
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
                    OutlinedTextField(
                        value = hexValue.value,
                        onValueChange = { newValue ->
                            // 逻辑：只有当输入的是以 # 开头且长度符合 6 位时，才尝试解析
                            hexValue.value = newValue
                            val regex = "^#[0-9A-Fa-f]{6}$".toRegex()
                            if (newValue.matches(regex)) {
                                // The regex admits only "#RRGGBB", which parseColor reads as an
                                // opaque color. Partial or invalid text stays in the field, but
                                // the last valid color is kept.
                                try {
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
