package com.zenvonia.blog

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

const val UPDATE_FILE = "sample.example/app/update/update_data.txt"
const val NOTICE_FILE = "sample.example/app/messages/messages.txt"

fun updateData(latest: String = "12", below: String = "0", equal: String = "0") = """
    [最新版本]:"$latest"
    [版本号]:"1.2.0"
    [更新简介]:"新增夜间模式 \n 修复已知问题"
    [下载地址]:"https://sample.example/app/download/blog-1.2.0.apk"
    [强制低于版本]:"$below"
    [强制等于版本]:"$equal"
""".trimIndent()

@RunWith(AndroidJUnit4::class)
class UpdateTest : AppTest() {
    @Test
    fun job5_newerVersionOpensUpdateDialog() {
        serve(UPDATE_FILE, updateData())
        launchToList()
        waitForText("检测到可用更新")
        rule.onNodeWithText("版本：1.2.0").assertExists()
        rule.onNodeWithText("新增夜间模式\n修复已知问题").assertExists()
        rule.onNodeWithText("此版本为强制更新").assertDoesNotExist()
        click("立即更新")
        val intent = startedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://sample.example/app/download/blog-1.2.0.apk", intent.dataString)
        click("忽略")
        rule.onNodeWithText("检测到可用更新").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateOffersOnlyExit() {
        serve(UPDATE_FILE, updateData(below = "12"))
        val scenario = launchToList()
        waitForText("此版本为强制更新")
        rule.onNodeWithText("忽略").assertDoesNotExist()
        click("退出程序")
        assertTrue(scenario.activity().isFinishing)
    }

    @Test
    fun sameVersionOpensNoDialog() {
        // The notice is fetched after the update check, so its popup marks the check as done.
        serve(NOTICE_FILE, noticeData(show = "1"))
        launchToList()
        waitForText(NOTICE_TITLE)
        rule.onNodeWithText("检测到可用更新").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateRules() {
        fun forced(below: String, equal: String): Boolean {
            serve(UPDATE_FILE, updateData(below = below, equal = equal))
            return fetchUpdateInfo()!!.isForce
        }
        assertTrue(forced(below = "12", equal = "0"))
        assertFalse(forced(below = "11", equal = "0"))
        assertTrue(forced(below = "0", equal = "11"))
        assertFalse(forced(below = "0", equal = "12"))
        assertFalse(forced(below = "", equal = "x"))
        serve(UPDATE_FILE, null)
        assertEquals(null, fetchUpdateInfo())
    }
}
