/*
 * Checks ApkInstaller.launch for three outcomes: a state other than Verified is Rejected without
 * opening a session, a Verified APK without install permission opens the unknown-sources setting
 * for this package, and with permission the APK goes into a PackageInstaller session and the
 * system confirmation is started. The session's status comes back through a receiver registered
 * for the update status action, found through the shadow application.
 */
package com.pelnoza.poshost.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A 3-byte entry matching the file written below; hash and notes are empty because launch is
     * given a state that is already Verified.
     */
    private val entry = UpdateEntry(
        "com.pelnoza.poshost", 7, "1.7", "cashier-7.apk", "http://127.0.0.1/cashier-7.apk", 3, "", false,
        UpdateEntry.Notes("", "", ""),
    )
    /**
     * Verified points at a real 3-byte file in the cache directory for the installer to write into
     * its session.
     */
    private val verified = AppUpdateState.Verified(
        entry,
        File(activity.cacheDir, "cashier-7.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) },
    )

    @Test
    fun onlyAVerifiedApkIsInstalled() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallLaunchResult.Rejected, ApkInstaller(activity).launch(AppUpdateState.Available(TerminalChannel.CASHIER, entry)))
        // No session is opened for a rejected state.
        assertEquals(0, activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun withoutInstallPermissionTheSettingOpens() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(InstallLaunchResult.PermissionRequired, ApkInstaller(activity).launch(verified))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        // The setting opens for this app's own package URI.
        assertEquals("package:com.pelnoza.poshost", started.dataString)
        assertEquals(0, activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun theApkGoesToAnInstallSessionAndTheSystemConfirmationIsStarted() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallLaunchResult.InstallerLaunched, ApkInstaller(activity).launch(verified))
        // Exactly one session is opened for the APK.
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)

        // Robolectric's session succeeds at commit; its status broadcast waits on the main looper,
        // so the receiver is handed the system's confirmation request directly first.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status carries the confirmation intent in EXTRA_INTENT, which the
        // receiver must start.
        statusReceivers().single().onReceive(
            activity,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        // The session's outcome reaches the receiver through the committed IntentSender.
        shadowOf(Looper.getMainLooper()).idle()
        // After the final status arrives, no status receiver is left registered.
        assertEquals(0, statusReceivers().size)
    }

    /**
     * Lists the receivers registered on the application for the update status action; single()
     * above also checks that only one is registered.
     */
    private fun statusReceivers() = shadowOf(activity.application).registeredReceivers
        .filter { it.intentFilter.hasAction("com.pelnoza.poshost.APP_UPDATE_STATUS") }
        .map { it.broadcastReceiver }
}
