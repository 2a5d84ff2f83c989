/*
 * Lets the WebView follow a link only when its full URL exactly equals a whitelist entry. Every
 * other navigation is cancelled and a toast is shown.
 */
package com.zenvonia.blog

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class WhitelistWebViewClient(
    private val whitelist: List<String>,
    private val context: Context
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString() ?: ""

        // 判断当前链接是否在白名单内
        val isAllowed = whitelist.any { allowedUrl ->
            url == allowedUrl
        }

        // Returning false lets the WebView load the URL, and returning true cancels the load.
        return if (isAllowed) {
            // 在白名单内：禁止拦截，正常加载
            false
        } else {
            // 不在白名单：拦截并提示
            Toast.makeText(context, "非白名单地址，已拦截跳转~", Toast.LENGTH_SHORT).show()
            true // 拦截跳转
        }
    }
}
