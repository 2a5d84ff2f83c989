/*
 * Ends verification; an exact match with remotePwd hides the debug dialog and calls onDismiss,
 * otherwise a fixed error message is stored.
 */
package com.zenvonia.blog

import androidx.compose.runtime.MutableState

fun verifyRemotePassword(
    remotePwd: String,
    onDismiss: () -> Unit,
    isVerifying: MutableState<Boolean>,
    passwordInput: MutableState<String>,
    showDebugDialog: MutableState<Boolean>,
    debugError: MutableState<String>
) {
    isVerifying.value = false
    if (passwordInput.value == remotePwd) {
        showDebugDialog.value = false
        onDismiss()
    } else debugError.value = "密码错误"
}
