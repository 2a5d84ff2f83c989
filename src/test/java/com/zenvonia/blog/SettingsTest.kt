/*
 * Follows the gear icon into SettingsActivity and checks its texts and strips. A long press on one
 * label starts a notice check, and the back icon finishes the screen.
 */
package com.zenvonia.blog

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {
    @Test
    fun job12_settingsScreenRunsNoticeCheckAndGoesBack() {
        launchToList()
        click("⚙")
        // Under Robolectric the click only records the intent. The test starts SettingsActivity
        // itself from that intent.
        val intent = startedIntent()
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = start<SettingsActivity>(intent)
        waitForText("设置")
        // The list's strip stands behind, the settings screen shows its own.
        rule.onAllNodesWithText(BATTERY_STRIP).assertCountEquals(2)
        // This long press enqueues one NotificationWorker run, seen through its class-name tag,
        // and shows the done toast.
        rule.onNodeWithText("个性化").performTouchInput { longClick() }
        assertEquals("已完成", ShadowToast.getTextOfLatestToast())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorker::class.java.name).get().size)
        rule.onNodeWithContentDescription("Back").performClick()
        // The back icon finishes SettingsActivity; the list behind it is not checked.
        assertTrue(settings.activity().isFinishing)
    }
}
