/*
 * Checks that launch shows the splash with the display name, then the list with the bar and the
 * bottom items.
 */
package com.zenvonia.blog

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest : AppTest() {
    @Test
    fun job1_launchShowsSplashThenListWithBars() {
        // With auto advance off, the splash stays on screen until the clock is moved by hand.
        rule.mainClock.autoAdvance = false
        launch()
        rule.onNodeWithText(APP_DISPLAY_NAME).assertExists()
        rule.mainClock.advanceTimeBy(1300)
        rule.mainClock.autoAdvance = true
        waitForText(FIRST_TITLE)
        for (text in listOf("⚙", "小明的小窝", "↻", "列表", "状态")) rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText(APP_DISPLAY_NAME).assertDoesNotExist()
    }
}
