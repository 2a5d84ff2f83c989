/*
 * Checks the article list: the date and page label, paging both ways, the plain-text excerpt, and
 * what a failed or empty load does. Served files set each case. The pager helper scrolls the list
 * first, because items below the visible part are not composed.
 */
package com.zenvonia.blog

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArticleListTest : AppTest() {
    /**
     * Needs exactly one scrollable node on screen. It scrolls until the text is composed, then
     * returns that text's node.
     */
    private fun pager(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }

    @Test
    fun job2_listPagesThroughTheBlogApi() {
        launchToList()
        rule.onNodeWithText("2026-02-03").assertExists()
        pager("第 1 页").assertExists()
        // On page 1 the previous button is disabled; after moving to page 2 it is enabled.
        pager("上一页").assertIsNotEnabled()
        pager("下一页").performClick()
        waitForText("Robolectric 测试")
        rule.onNodeWithText(FIRST_TITLE).assertDoesNotExist()
        pager("第 2 页").assertExists()
        pager("上一页").assertIsEnabled().performClick()
        waitForText(FIRST_TITLE)
    }

    @Test
    fun excerptIsPlainTextCutAtFiftyCharacters() {
        launchToList()
        val plain = "这是第 1 篇文章《Compose 入门笔记》的摘要，介绍了相关的概念、常见的问题和解决的办法，并附上了示例代码与运行截图。"
        // The first 50 characters of the description followed by "..."; a longer description is
        // cut at character 50.
        rule.onNodeWithText(plain.take(50) + "...").assertExists()
        // The fourth article has no description: its excerpt is just "...".
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Material 3 主题色"))
        rule.onNodeWithText("...").assertExists()
    }

    @Test
    fun failedLoadKeepsThePreviousList() {
        launchToList()
        // Ten malformed lines make the next page fail. Page 1's titles stay on screen while the
        // label already reads page 2.
        serve("blog.example/articles.tsv", "broken line\n".repeat(10))
        pager("下一页").performClick()
        waitForText(FIRST_TITLE)
        pager("第 2 页").assertExists()
    }

    @Test
    fun emptyPageDisablesNext() {
        // The empty file is served before launch, so page 1 has no articles and FIRST_TITLE never
        // appears. The test therefore waits for the page label instead.
        serve("blog.example/articles.tsv", "")
        launch()
        rule.mainClock.advanceTimeBy(1300)
        waitForText("第 1 页")
        rule.onNodeWithText("下一页").assertIsNotEnabled()
    }
}
