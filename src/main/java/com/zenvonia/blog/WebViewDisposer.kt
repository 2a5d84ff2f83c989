/*
 * Tears down the held WebView, if there is one, when the effect leaves composition.
 */
package com.zenvonia.blog

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class WebViewDisposer(private val webViewInstance: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        // Null means no WebView was set, so nothing happens.
        webViewInstance.value?.let {
            it.stopLoading()
            it.loadUrl("about:blank")
            it.destroy()
        }
    }
}
