/*
 * Opens the first article from the list and checks the HTML handed to the WebView: its base URL,
 * viewport meta and style block. It also checks the end of the body, the title bar and going back.
 * A second case removes the article after the list has loaded.
 */
package com.zenvonia.blog

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DetailTest : AppTest() {
    /**
     * beforeTap runs after the list has loaded and before the tap, so a server change made there
     * affects only the detail fetch.
     */
    private fun openFirstArticle(beforeTap: () -> Unit = {}): String {
        val activity = launchToList().activity()
        beforeTap()
        click(FIRST_TITLE)
        rule.waitUntil(15_000) { webView(activity) != null }
        // Reads the last loadDataWithBaseURL call from the WebView's shadow. This is the page as
        // the app built it, not as rendered.
        val page = shadowOf(webView(activity)).lastLoadDataWithBaseURL
        assertEquals("https://blog.sample.example/", page.baseUrl)
        assertTrue(page.data.startsWith("<meta name=\"viewport\""))
        assertTrue(page.data.contains("<style>"))
        return page.data
    }

    @Test
    fun job3_detailShowsTitleAndHtmlAndBackReturns() {
        assertTrue(openFirstArticle().endsWith("<p>第 1 篇文章的正文。</p><pre><code>println(\"1\")</code></pre>"))
        rule.onNodeWithText(FIRST_TITLE).assertExists()
        rule.onNodeWithText("列表").assertDoesNotExist()
        // The first clickable node on the detail screen is taken as the back control.
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        waitForText("列表")
    }

    @Test
    fun vanishedArticleShowsLoadFailure() {
        // With the article file emptied, the page is just the style block followed by the failure
        // text. The title area still shows the loading text.
        val html = openFirstArticle { serve("blog.example/articles.tsv", "") }
        assertTrue(html.endsWith("</style>加载失败"))
        rule.onNodeWithText("加载中...").assertExists()
    }
}
