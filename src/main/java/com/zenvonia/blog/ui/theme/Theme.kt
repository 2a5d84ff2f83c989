/*
 * Picks the colour scheme from three BlogAppConfig states: the mode decides dark or light, and the
 * dynamic-colour switch and the saved colour decide the palette.
 */
package com.zenvonia.blog.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.zenvonia.blog.BlogAppConfig

/**
 * Reads BlogAppConfig's state, so every screen inside recomposes at once when a setting changes.
 * themeMode 0 follows the system, 1 is light, 2 is dark; dynamic colour needs Android 12 (S).
 */
@Composable
fun 睿朗的秘密基地Theme(content: @Composable () -> Unit) {
    val darkTheme = when (BlogAppConfig.themeMode.intValue) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    val colorScheme = when {
        // When this switch is on and the device is Android 12 or later, dynamic colour wins and
        // customSavedColor is ignored. On older devices the switch has no effect and the saved
        // colour is used.
        BlogAppConfig.useDynamicColor.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        // Only primary comes from the saved colour. Every other role keeps Material 3's default
        // dark or light value.
        darkTheme -> darkColorScheme(primary = BlogAppConfig.customSavedColor.value)
        else -> lightColorScheme(primary = BlogAppConfig.customSavedColor.value)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
