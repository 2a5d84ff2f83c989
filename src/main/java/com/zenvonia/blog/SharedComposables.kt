/*
 * Holds the shared slot content that screens pass into Material 3 components: texts, icons, a
 * loading view and one navigation destination's content. Each member is a mutable @JvmField var.
 * Any code in the module can replace one, and every later read gets the replacement. Members come
 * in three slot shapes: plain () -> Unit, RowScope content for Row-based slots, and one
 * destination lambda with an AnimatedContentScope receiver. Only the icons and the loading view
 * read MaterialTheme, so they are the members whose look follows the enclosing theme.
 */
package com.zenvonia.blog

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

/**
 * Each member holds a composable lambda that captures nothing, so one shared instance serves every
 * call site. Passing the same instance on each recomposition keeps slot parameters equal and lets
 * callers skip.
 */
internal object SharedComposables {
    /**
     * Bold title text. loadingIndicator repeats the same escaped string in its own style, so
     * changing the text here does not change the loading view.
     */
    @JvmField
    internal var titleText: @Composable() () -> Unit = @Composable {
        Text(
            text = "\u5C0F\u660E\u7684\u5C0F\u7A9D",
            fontWeight = FontWeight.Bold
        )
    }

    @JvmField
    internal var settingsIcon: @Composable() () -> Unit = @Composable {
        // The tint is read from MaterialTheme when the icon composes, so it follows whichever
        // theme encloses the caller.
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "Settings",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Like settingsIcon, it is tinted with the theme's primary colour. Unlike homeIcon, it has a
     * content description, so accessibility services announce it.
     */
    @JvmField
    internal var aboutIcon: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = "About",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * No style is given, so the text takes the enclosing LocalTextStyle and content colour.
     */
    @JvmField
    internal var secretBaseText: @Composable() () -> Unit = @Composable {
        Text(text = "\u79D8\u5BC6\u57FA\u5730")
    }

    @JvmField
    internal var homeIcon: @Composable() () -> Unit = @Composable {
        // A null contentDescription makes accessibility services skip this icon. Keep it null only
        // while a neighbouring label carries the meaning.
        Icon(imageVector = Icons.Filled.Home, contentDescription = null)
    }

    @JvmField
    internal var doingText: @Composable() () -> Unit = @Composable {
        Text(text = "\u5728\u5E72\u561B")
    }

    /**
     * It has no tint and no description, so like homeIcon it draws in the enclosing
     * LocalContentColor and is skipped by accessibility services.
     */
    @JvmField
    internal var removeRedEyeIcon: @Composable() () -> Unit = @Composable {
        Icon(imageVector = Icons.Filled.RemoveRedEye, contentDescription = null)
    }

    /**
     * This signature must match a navigation destination's content lambda. The back stack entry is
     * accepted but not used.
     */
    @JvmField
    internal var whatAmIDoingContent: @Composable() AnimatedContentScope.(NavBackStackEntry) -> Unit =
        @Composable {
            // WhatAmIDoingScreen is called with no arguments, so neither the animation scope nor
            // the entry's arguments reach the screen.
            WhatAmIDoingScreen()
        }

    /**
     * The RowScope receiver fits Row-based slots such as button content. It cannot be passed where
     * a plain () -> Unit is expected.
     */
    @JvmField
    internal var checkUpdateButtonText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u68C0\u6D4B\u66F4\u65B0")
    }

    /**
     * This has the same RowScope slot shape as checkUpdateButtonText, so the two can be swapped in
     * a Row-based slot.
     */
    @JvmField
    internal var noticeText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u516C\u544A")
    }

    @JvmField
    internal var closeButtonText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u5173\u95ED")
    }

    /**
     * The explicit 16dp size overrides Icon's default size, and the tint stays fixed as the
     * comment below notes.
     */
    @JvmField
    internal var closeIcon: @Composable() () -> Unit = @Composable {
        // This colour is fixed and does not change with the theme, unlike the tints above.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            tint = Color(0xFFD32F2F),
            modifier = Modifier.size(16.dp)
        )
    }

    @JvmField
    internal var loadingIndicator: @Composable() () -> Unit = @Composable {
        // The Box centres the whole column inside whatever space the caller gives it. The column
        // keeps the title above the spinner.
        Box(contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This uses the same string as titleText but with displaySmall. The explicit
                // ExtraBold weight and primary colour override what that style would give.
                Text(
                    text = "\u5C0F\u660E\u7684\u5C0F\u7A9D",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.displaySmall
                )
                // This leaves 16dp between the title and the 36dp spinner.
                Spacer(modifier = Modifier.height(16.dp))
                // No progress value is passed, so the indicator spins without end until the caller
                // removes it.
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    strokeWidth = 3.dp,
                )
            }
        }
    }

    /**
     * This is the RowScope text for a button, paired with nextPageText.
     */
    @JvmField
    internal var prevPageText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u4E0A\u4E00\u9875")
    }

    @JvmField
    internal var nextPageText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u4E0B\u4E00\u9875")
    }

    /**
     * The only untinted icon with a description. SettingsTest finds the back control by this
     * "Back" description.
     */
    @JvmField
    internal var backIcon: @Composable() () -> Unit = @Composable {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
    }

    @JvmField
    internal var knowText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u77E5\u9053\u4E86")
    }

    @JvmField
    internal var noRemindText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u4E0D\u518D\u63D0\u9192")
    }

    @JvmField
    internal var updateText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u66F4\u65B0")
    }

    /**
     * verifyPasswordText and enterPasswordText take no receiver, so they fit plain () -> Unit
     * slots and not RowScope ones.
     */
    @JvmField
    internal var verifyPasswordText: @Composable() () -> Unit = @Composable {
        Text(text = "\u6821\u9A8C\u5BC6\u7801")
    }

    @JvmField
    internal var enterPasswordText: @Composable() () -> Unit = @Composable {
        Text(text = "\u8BF7\u8F93\u5165\u5BC6\u7801")
    }

    /**
     * Bold like titleText; the other texts use the default weight.
     */
    @JvmField
    internal var aboutText: @Composable() () -> Unit = @Composable {
        Text(
            text = "\u5173\u4E8E",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * confirmText and cancelText are a RowScope pair for two buttons placed side by side.
     */
    @JvmField
    internal var confirmText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u786E\u8BA4")
    }

    @JvmField
    internal var cancelText: @Composable() RowScope.() -> Unit = @Composable() {
        Text(text = "\u53D6\u6D88")
    }
}
