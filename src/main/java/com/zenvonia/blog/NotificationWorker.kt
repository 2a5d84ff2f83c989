/*
 * Downloads a plain-text notice file in the background. It pulls tagged fields out of the file
 * with parseValue. When the notice is switched on and its ID differs from the last ID saved in
 * shared preferences, it posts a system notification. The ID is saved only after showNotification
 * returns, so if posting throws, the ID stays unsaved and the work is retried. Network errors and
 * non-2xx responses ask WorkManager to retry, and a null body fails the work.
 */
package com.zenvonia.blog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class NotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    
    /**
     * Runs on the IO dispatcher because execute() and the body read block the calling thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient()
            // 请求通知内容
            val request = Request.Builder()
                .url("https://updates.example/app/messages/tz.txt")
                .build()
                
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // string() reads the whole body into memory at once.
                val body = response.body?.string()
                if (body != null) {
                    // 抓取所有的内容字段
                    val targetId = parseValue(body, "ID")
                    // A missing tag yields null, which never equals "1", so an absent switch
                    // counts as off.
                    val isEnabled = parseValue(body, "开关") // "1" 为开
                    val title = parseValue(body, "标题")
                    val content = parseValue(body, "正文")
                    val linkEnable = parseValue(body, "超链接开关")
                    val linkUrl = parseValue(body, "超链接指向")
                    
                    val prefs = applicationContext.getSharedPreferences("blog_notice_prefs", Context.MODE_PRIVATE)
                    // Falls back to a default when no ID has been saved yet, for example on the
                    // first run.
                    val lastSeenId = prefs.getString("last_notice_id", "")
                    
                    // 核心判断：总开关为 '1' 且 ID 真的是新的！
                    if (isEnabled == "1" && targetId != null && targetId != lastSeenId) {
                        
                        // 超链接开关为 '1' 时才附带跳转地址
                        val systemLink = if (linkEnable == "1") linkUrl else null
                        
                        // 推送系统通知给手机状态栏，并传入点击跳转地址
                        showNotification(
                            title ?: "新消息",
                            content ?: "点击查看详情",
                            systemLink
                        )
                        
                        // 记录这条 ID，避免重复通知
                        prefs.edit().putString("last_notice_id", targetId).apply()
                    }
                    // Returns success even when nothing was shown, so a disabled or already-seen
                    // notice does not trigger retries.
                    Result.success()
                } else Result.failure()
            } else {
                response.close()
                // Covers non-2xx HTTP statuses, which are treated as temporary.
                Result.retry()
            }
        } catch (e: Exception) {
            // Any exception, whether from the network, the body read or posting the notification,
            // leads to a retry.
            Result.retry()
        }
    }

    // 正则解析工具：提取 [标签]:"内容"
    private fun parseValue(content: String, key: String): String? {
        // The lazy group stops at the first closing quote, and '.' does not match line breaks. So
        // a value cannot contain a quote and must sit on one line. For example, [标题]:"Hi" gives
        // Hi.
        val pattern = "\\[$key\\]:\"(.*?)\"".toRegex()
        // Only the first match counts, and group 1 is the text between the quotes.
        return pattern.find(content)?.groups?.get(1)?.value
    }

    private fun showNotification(title: String, message: String, url: String?) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "blog_notice_channel"
        
        // Creating a channel with an ID that already exists is allowed, so calling this on every
        // notification does not produce duplicate channels.
        val channel = NotificationChannel(channelId, "应用消息", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "来自示例博客的实时通知"
        }
        notificationManager.createNotificationChannel(channel)
        
        // 判断点击通知的动作：有链接就去浏览器，没链接就打开本软件
        val intent = if (!url.isNullOrBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            // Without a link, tapping the notification opens this app's launcher activity.
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        }
        
        // FLAG_IMMUTABLE stops other apps from changing the wrapped intent. FLAG_UPDATE_CURRENT
        // refreshes a matching PendingIntent that already exists.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 
            0, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true) // 点击后通知消失
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The current time, cut to an Int, serves as the notification ID, so each notice gets its
        // own entry instead of replacing the previous one.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
