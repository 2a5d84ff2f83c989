/*
 * Checks the background notice check. Granting the notification permission must schedule hourly
 * unique work. NotificationWorker must post one notification per new ID from TZ_FILE and follow
 * its switch and link fields. A missing file must give a retry. runWorker drives the worker
 * through WorkManager, and the notifications the worker posted are read from the
 * NotificationManager shadow.
 */
package com.zenvonia.blog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.app.NotificationManager
import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

const val TZ_FILE = "updates.example/app/messages/tz.txt"

/**
 * Builds the message file with its ID, on switch and link switch as parameters.
 */
fun tzData(id: String, on: String = "1", link: String = "1") = """
    [ID]:"$id"
    [开关]:"$on"
    [标题]:"新文章发布"
    [正文]:"快来看看最新的文章吧"
    [超链接开关]:"$link"
    [超链接指向]:"https://blog.example/new"
""".trimIndent()

@RunWith(AndroidJUnit4::class)
class NoticeWorkTest : AppTest() {
    private val posted: List<Notification> get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    // The unique work name that permission handling schedules under.
    private fun noticeCheck(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NoticeCheck").get()

    /** Runs NotificationWorker through WorkManager until it finishes or asks to retry. */
    private fun runWorker(): WorkInfo {
        val request = OneTimeWorkRequestBuilder<NotificationWorker>().build()
        WorkManager.getInstance(app).enqueue(request)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!
            // && binds tighter than ||, so this means finished, or back in ENQUEUED after at least
            // one attempt, which is a retry.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(50)
        }
    }

    @Test
    fun job10_grantedPermissionSchedulesHourlyNoticeCheck() {
        val activity = launchToList().activity()
        // Before the permission result arrives, no NoticeCheck work exists.
        assertTrue(noticeCheck().isEmpty())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Calls the activity's callback directly, as the system would after the user allows the
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(WorkInfo.State.ENQUEUED, noticeCheck().single().state)
        // 3,600,000 ms is one hour.
        assertEquals(3_600_000L, noticeCheck().single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun job11_newNoticeIdPostsOneNotification() {
        // No activity is launched: the provider alone must set up WorkManager for the worker.
        startProvider()
        serve(TZ_FILE, tzData(id = "7"))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        val notification = posted.single()
        assertEquals("新文章发布", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("快来看看最新的文章吧", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("https://blog.example/new", shadowOf(notification.contentIntent).savedIntent.dataString)
        assertEquals("7", app.getSharedPreferences("blog_notice_prefs", Context.MODE_PRIVATE).getString("last_notice_id", null))
        // The second run sees the stored ID "7" and posts nothing new, so the count stays at 1.
        runWorker()
        assertEquals(1, posted.size)
    }

    @Test
    fun switchLinkAndFailureRules() {
        startProvider()
        serve(TZ_FILE, tzData(id = "8", on = "0"))
        // With the switch off nothing is posted and ID 8 is not stored, because the next run with
        // ID 8 does post.
        runWorker()
        assertTrue(posted.isEmpty())
        serve(TZ_FILE, tzData(id = "8", link = "0"))
        runWorker()
        // With the link switch at "0", the notification opens MainActivity instead of the URL.
        val intent: Intent = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        serve(TZ_FILE, null)
        // A missing file makes the worker ask for a retry. The work goes back to ENQUEUED after
        // its first attempt.
        runWorker().run {
            assertEquals(WorkInfo.State.ENQUEUED, state)
            assertEquals(1, runAttemptCount)
        }
    }
}
