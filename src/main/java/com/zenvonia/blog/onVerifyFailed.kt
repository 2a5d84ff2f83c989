/*
 * Stops the verifying state and stores a fixed error message in debugError.
 */
package com.zenvonia.blog

import androidx.compose.runtime.MutableState

fun onVerifyFailed(
    isVerifying: MutableState<Boolean>,
    debugError: MutableState<String>
) {
    isVerifying.value = false
    debugError.value = "校验失败，请检查网络"
}
