package com.zenvonia.blog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Texts of the settings screen that SharedComposables has no counterpart for.
 */
object MRStrings {
    @Composable
    fun settingsAppbar() = Text("设置")

    @Composable
    fun settingsEnum() = Text("色彩模式")
}
