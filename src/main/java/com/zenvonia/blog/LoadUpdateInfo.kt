/*
 * Handles a manual update check: it fetches on the caller's dispatcher, then on the main thread
 * clears the checking flag and either raises the update alert or shows a toast.
 */
package com.zenvonia.blog

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadUpdateInfo(
    context: Context,
    isCheckingUpdateByAbout: MutableState<Boolean>,
    pendingUpdate: MutableState<UpdateInfo?>,
    showUpdateAlert: MutableState<Boolean>
) {
    val update = fetchUpdateInfo()
    withContext(Dispatchers.Main) {
        isCheckingUpdateByAbout.value = false
        if (update != null && update.latestVersion > CURRENT_VERSION_CODE) {
            pendingUpdate.value = update
            showUpdateAlert.value = true
        } else {
            // A non-null result that is not newer means no update; null is taken as a failed
            // check.
            if (update != null) {
                Toast.makeText(context, "暂无可用更新", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "检查失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
