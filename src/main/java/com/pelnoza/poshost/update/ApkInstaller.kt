package com.pelnoza.poshost.update

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings

/**
 * Hands a verified APK to the system installer through a PackageInstaller session; the user
 * confirms the install in the system's dialog.
 */
class ApkInstaller(private val activity: Activity) {
    private var receiver: BroadcastReceiver? = null

    fun launch(state: AppUpdateState): InstallLaunchResult {
        val verified = state as? AppUpdateState.Verified ?: return InstallLaunchResult.Rejected
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
            return InstallLaunchResult.PermissionRequired
        }
        val installer = activity.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, verified.apk.length()).use { output ->
                verified.apk.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            session.commit(statusReceiver().intentSender)
        }
        return InstallLaunchResult.InstallerLaunched
    }

    /**
     * The session reports here; when it waits for the user, its confirmation intent is started.
     * One receiver serves every session and is unregistered once a session reports its outcome.
     */
    private fun statusReceiver(): PendingIntent {
        val action = "${activity.packageName}.APP_UPDATE_STATUS"
        if (receiver == null) {
            val created = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) activity.startActivity(confirm)
                    } else {
                        activity.unregisterReceiver(this)
                        receiver = null
                    }
                }
            }
            activity.registerReceiver(created, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            receiver = created
        }
        // Mutable so the installer can add its status extras; the package makes the intent explicit.
        return PendingIntent.getBroadcast(
            activity,
            0,
            Intent(action).setPackage(activity.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }
}
