/*
 * Starts the activity's notification worker once posting notifications is allowed.
 */
package com.zenvonia.blog

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

fun requestNotificationPermission(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    mainActivity: MainActivity
) {
    // From API 33 on, POST_NOTIFICATIONS must be granted at runtime; older versions need no
    // request, so the worker starts directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            mainActivity.startNotificationWorker(context)
        } else {
            // This path does not start the worker; what follows the user's answer is up to the
            // launcher's result callback.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    } else {
        mainActivity.startNotificationWorker(context)
    }
}
