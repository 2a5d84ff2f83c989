/*
 * Downloads a remote text file and extracts the value tagged [password]. It then passes that value
 * and the dialog state to verifyRemotePassword on the main thread. Any exception routes to
 * onVerifyFailed on the main thread instead.
 */
package com.zenvonia.blog

import androidx.compose.runtime.MutableState
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPasswordSkip(
    onDismiss: () -> Unit,
    isVerifying: MutableState<Boolean>,
    passwordInput: MutableState<String>,
    showDebugDialog: MutableState<Boolean>,
    debugError: MutableState<String>
) {
    try {
        // readText blocks the thread running this coroutine, so callers should run it off the main
        // thread.
        val originalText = URL("https://updates.example/app/update/password_skip.txt").readText()
        val regex = Regex("""\[password\]:"(.*?)"""")
        // When the tag is absent, an empty string is passed on instead of failing.
        val correctPassword = regex.find(originalText)?.groupValues?.get(1) ?: ""

        // The Compose state objects are updated on the main thread.
        withContext(Dispatchers.Main) {
            verifyRemotePassword(
                remotePwd = correctPassword,
                onDismiss = onDismiss,
                isVerifying = isVerifying,
                passwordInput = passwordInput,
                showDebugDialog = showDebugDialog,
                debugError = debugError
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            onVerifyFailed(isVerifying, debugError)
        }
    }
}
