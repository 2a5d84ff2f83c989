/*
 * Covers the password dialog that a long press on the forced update dialog opens: a wrong
 * password, a correct one, and an unreachable password file.
 */
package com.zenvonia.blog

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PasswordSkipTest : AppTest() {
    /**
     * Replaces the field's whole text, then confirms. Each call starts from an empty field.
     */
    private fun enter(password: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(password)
        click("确定")
    }

    private fun openSkipDialog() {
        // With equal set to "11", the update dialog shows on launch without any tap.
        serve(UPDATE_FILE, updateData(equal = "11"))
        launchToList()
        waitForText("检测到可用更新")
        rule.onNodeWithText("检测到可用更新").performTouchInput { longClick() }
        waitForText("内分支测试")
    }

    @Test
    fun job6_rightPasswordClosesForcedUpdate() {
        openSkipDialog()
        enter("wrong")
        waitForText("密码错误")
        // The right password closes both the password dialog and the update dialog.
        enter("inner-branch-2026")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("检测到可用更新").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("内分支测试").assertDoesNotExist()
    }

    @Test
    fun unreachablePasswordFileShowsNetworkError() {
        openSkipDialog()
        // The file is removed only after the dialog is open, so the error comes from the check
        // itself. The update dialog stays open.
        serve("updates.example/app/update/password_skip.txt", null)
        enter("inner-branch-2026")
        waitForText("校验失败，请检查网络")
        rule.onNodeWithText("检测到可用更新").assertExists()
    }
}
