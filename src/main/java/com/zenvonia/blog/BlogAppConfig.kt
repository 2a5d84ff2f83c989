/*
 * Keeps the theme settings as Compose state and mirrors every change into the "theme_prefs" shared
 * preferences. Call init with a context before first use so the state holds the saved values
 * rather than the defaults. Each update method sets the state first, so the UI recomposes at once,
 * then writes the preference asynchronously with apply.
 */
package com.zenvonia.blog

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object BlogAppConfig {
    /**
     * Stored as a plain int; 0 is both the starting value and the default init reads when nothing
     * is saved.
     */
    var themeMode = mutableIntStateOf(0)
    var useDynamicColor = mutableStateOf(true)
    var customSavedColor = mutableStateOf(Color(0xFF6750A4))

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
        themeMode.intValue = prefs.getInt("theme_mode", 0)
        useDynamicColor.value = prefs.getBoolean("use_dynamic", true)
        customSavedColor.value = Color(prefs.getInt("custom_color", Color(0xFF6750A4).toArgb()))
    }

    fun updateThemeMode(context: Context, mode: Int) {
        themeMode.intValue = mode
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit().putInt("theme_mode", mode).apply()
    }

    fun updateDynamicColor(context: Context, use: Boolean) {
        useDynamicColor.value = use
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit().putBoolean("use_dynamic", use).apply()
    }

    fun updateCustomColor(context: Context, color: Color) {
        customSavedColor.value = color
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit().putInt("custom_color", color.toArgb()).apply()
    }
}
