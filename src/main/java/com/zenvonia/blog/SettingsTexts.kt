/*
 * Two composable functions that each emit one fixed text with the default style, one for the
 * settings screen's app bar and one for its colour-mode title.
 */
package com.zenvonia.blog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Texts of the settings screen that SharedComposables has no counterpart for.
 */
object SettingsTexts {
    @Composable
    fun settingsAppbar() = Text("设置")

    @Composable
    fun themeModeTitle() = Text("色彩模式")
}
