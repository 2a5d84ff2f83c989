/*
 * Checks the notice dialog built from the served notice file. The tests cover its link, the
 * never-again choice stored in app_config, the marquee entry, and how each switch field is read.
 */
package com.zenvonia.blog

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

const val NOTICE_TITLE = "站点维护通知"

/**
 * Builds the notice file in its bracketed key format. The show, marquee and link switches are
 * parameters, and each defaults to the value given here.
 */
fun noticeData(show: String, marquee: String = "0", link: String = "1") = """
    [ID]:"5"
    [总开关]:"$show"
    [标题]:"$NOTICE_TITLE"
    [正文]:"本周六晚间站点维护 \n 期间评论功能暂停"
    [时间]:"2026-12-01"
    [超链接开关]:"$link"
    [超链接文本]:"查看详情"
    [超链接指向]:"https://blog.example/notice"
    [跑马灯]:"$marquee"
""".trimIndent()

@RunWith(AndroidJUnit4::class)
class NoticeTest : AppTest() {
    // A getter, so each read sees the stored ID at that moment, or null when nothing is stored.
    private val ignored get() = app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("ignored_notice_id", null)

    @Test
    fun job7_noticePopsUpAndNeverAgainIsStored() {
        serve(NOTICE_FILE, noticeData(show = "1", marquee = "1"))
        launchToList()
        // The file holds a literal backslash-n between two spaces. The dialog shows it as a line
        // break with the spaces dropped.
        waitForText("本周六晚间站点维护\n期间评论功能暂停")
        rule.onNodeWithText("2026-12-01").assertExists()
        click("查看详情")
        assertEquals("https://blog.example/notice", startedIntent().dataString)
        click("不再提示")
        assertEquals("5", ignored)
        // The marquee on the list opens the notice by hand, without 不再提示.
        click("公告")
        waitForText("2026-12-01")
        rule.onNodeWithText("不再提示").assertDoesNotExist()
    }

    @Test
    fun ignoredNoticeKeepsMarqueeButNoPopup() {
        // commit writes at once, so the ignored ID is stored before launch reads it.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("ignored_notice_id", "5").commit()
        serve(NOTICE_FILE, noticeData(show = "1", marquee = "1"))
        launchToList()
        waitForText("公告")
        rule.onNodeWithText("2026-12-01").assertDoesNotExist()
        click("↻")
        click("查看公告")
        waitForText("2026-12-01")
    }

    @Test
    fun switchesAreOnOnlyForOne() {
        serve(NOTICE_FILE, noticeData(show = "1", marquee = "1", link = "1"))
        // Only "1" turns a switch on. "true", "2" and an empty value all leave show, marquee and
        // linkShow off.
        fetchNoticeInfo()!!.run { assertTrue(show && marquee && linkShow) }
        serve(NOTICE_FILE, noticeData(show = "true", marquee = "2", link = ""))
        fetchNoticeInfo()!!.run { assertFalse(show || marquee || linkShow) }
    }
}
