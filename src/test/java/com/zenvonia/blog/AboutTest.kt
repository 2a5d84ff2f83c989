/*
 * Opens the about dialog from the list bar and checks its app name, version line, site link and
 * update check. Each outcome is read from the latest toast or from a dialog text. The update file
 * is changed between the two checks with serve.
 */
package com.zenvonia.blog

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AboutTest : AppTest() {
    /**
     * After each idle pass, the latest toast's text is compared. The wait fails after 15 s if the
     * expected toast never appears.
     */
    private fun toast(text: String) = rule.waitUntil(15_000) {
        rule.waitForIdle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun job8_aboutDialogChecksForUpdates() {
        launchToList()
        click("↻")
        rule.onNodeWithText("应用名称：小明的小窝").assertExists()
        rule.onNodeWithText("当前版本：1.1.1 (11)").assertExists()
        click("https://blog.example/")
        assertEquals("https://blog.example/", startedIntent().dataString)
        click("检查更新")
        toast("暂无可用更新")
        // The first check above ends in the no-update toast. Serving updateData makes the second
        // check show the update dialog.
        serve(UPDATE_FILE, updateData())
        click("检查更新")
        waitForText("检测到可用更新")
    }

    @Test
    fun noNoticeAndFailedCheckGiveToasts() {
        launchToList()
        click("↻")
        click("查看公告")
        toast("暂无公告信息")
        // Deleting the update file turns the check into a failure, which gives a toast instead of
        // a dialog.
        serve(UPDATE_FILE, null)
        click("检查更新")
        toast("检查失败")
    }
}
