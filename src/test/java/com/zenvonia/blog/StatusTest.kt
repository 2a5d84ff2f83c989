package com.zenvonia.blog

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class StatusTest : AppTest() {
    private fun statusPage(): WebView {
        val activity = launchToList().activity()
        click("状态")
        rule.waitUntil(15_000) { webView(activity) != null }
        return webView(activity)!!
    }

    private fun WebView.opens(url: String) = !webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun job4_statusPageKeepsWhitelistedLinksAndBlocksOthers() {
        val page = statusPage()
        assertEquals("https://sleep.sample.example/?from=app", shadowOf(page).lastLoadedUrl)
        assertTrue(page.webViewClient is WhitelistWebViewClient)
        assertTrue(page.opens("https://tool.sample.example/tool/send.html"))
        assertFalse(page.opens("https://blog.example/"))
        assertEquals("非白名单地址，已拦截跳转~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whitelistMatchesWholeUrlsOnly() {
        val page = statusPage()
        assertTrue(page.opens("https://sleep.sample.example"))
        assertFalse(page.opens("https://sleep.sample.example/"))
        assertFalse(page.opens("https://sleep.sample.example/?from=app&x=1"))
        assertFalse(page.opens("https://tool.sample.example/tool/"))
    }
}
