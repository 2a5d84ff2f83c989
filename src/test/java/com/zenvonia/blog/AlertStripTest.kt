/*
 * Drives the two alert strips above the list by changing Robolectric's notification and power
 * shadows. The tests check which settings intent each strip starts and that both strips go away
 * after the activity resumes with both settings granted. The close control on one strip must leave
 * the other strip in place.
 */
package com.zenvonia.blog

import android.app.NotificationManager
import android.os.PowerManager
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * These exact texts are also used by SettingsTest, which counts strips on two screens.
 */
const val NOTIFICATION_STRIP = "通知权限未开启,点击开启 >>"
const val BATTERY_STRIP = "未开启电池优化白名单,点击开启以防通知延迟 >>"

@RunWith(AndroidJUnit4::class)
class AlertStripTest : AppTest() {
    /**
     * Getters, so each read takes the shadow of the application in the current test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val power get() = shadowOf(app.getSystemService(PowerManager::class.java))

    @Test
    fun job9_stripsOpenSettingsAndFollowResume() {
        notifications.setNotificationsEnabled(false)
        val scenario = launchToList()
        click(NOTIFICATION_STRIP)
        startedIntent().run {
            assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", action)
            assertEquals(app.packageName, getStringExtra("android.provider.extra.APP_PACKAGE"))
        }
        click(BATTERY_STRIP)
        startedIntent().run {
            assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", action)
            // The battery request names the app as a package: URI in the intent data, not as an
            // extra.
            assertEquals("package:com.zenvonia.blog", dataString)
        }
        notifications.setNotificationsEnabled(true)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Leaving RESUMED and coming back runs onResume again. That is the only trigger here for
        // the strips to read both settings again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText(NOTIFICATION_STRIP).assertDoesNotExist()
        rule.onNodeWithText(BATTERY_STRIP).assertDoesNotExist()
    }

    @Test
    fun closeHidesOnlyItsStrip() {
        notifications.setNotificationsEnabled(false)
        launchToList()
        // The strip's first clickable child is taken as its close control. A tap on the strip text
        // itself would start a settings intent instead.
        rule.onNodeWithText(BATTERY_STRIP).onChildren().filter(hasClickAction()).onFirst().performClick()
        rule.onNodeWithText(BATTERY_STRIP).assertDoesNotExist()
        rule.onNodeWithText(NOTIFICATION_STRIP).assertExists()
    }
}
