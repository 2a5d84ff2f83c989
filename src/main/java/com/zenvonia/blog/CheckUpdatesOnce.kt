/*
 * Runs the automatic update and notice check on an IO coroutine, skipping it once hasAutoChecked
 * is true, and writes the results into caller-owned Compose state. An update newer than
 * CURRENT_VERSION_CODE is stored and its alert raised. A notice with show set is always kept as
 * pending but pops up only when its id differs from the ignored id in "app_config".
 */
package com.zenvonia.blog

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun checkUpdatesOnce(
    scope: CoroutineScope,
    hasAutoChecked: MutableState<Boolean>,
    context: Context,
    pendingUpdate: MutableState<UpdateInfo?>,
    showUpdateAlert: MutableState<Boolean>,
    pendingNotice: MutableState<NoticeInfo?>,
    popupNotice: MutableState<NoticeInfo?>,
    showNoticeAlert: MutableState<Boolean>
) {
    if (!hasAutoChecked.value) {
        scope.launch(Dispatchers.IO) {
            try {
                val update = fetchUpdateInfo()
                // Uses the same threshold as loadUpdateInfo.
                if (update != null && update.latestVersion > CURRENT_VERSION_CODE) {
                    pendingUpdate.value = update
                    showUpdateAlert.value = true
                }
                val notice = fetchNoticeInfo()
                if (notice != null && notice.show) {
                    pendingNotice.value = notice
                    val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                    val ignoredId = prefs.getString("ignored_notice_id", "")
                    // A notice the user chose to ignore gets no popup
                    if (notice.id != ignoredId) {
                        popupNotice.value = notice
                        showNoticeAlert.value = true
                    }
                }
                // Set only after both fetches finish without throwing, so a failed check leaves it
                // false and the next call tries again.
                hasAutoChecked.value = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
