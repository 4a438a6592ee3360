/*
 * Checks that AndroidArchiveInspector reports an archive's package name, version code and signer,
 * and the installed app's signer, each signer as the lowercase hex SHA-256 of its certificate
 * bytes. It also checks that an installed app without a signer makes installedSignerSha256 throw.
 */
package com.pelnoza.poshost.update

import android.content.pm.PackageInfo
import android.content.pm.Signature
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric cannot collect certificates from a real signed APK, so the archive's and the
 * installed app's PackageInfo are given through ShadowPackageManager.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidArchiveInspectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packageManager = shadowOf(app.packageManager)
    /**
     * Arbitrary certificate bytes; only their digest is compared.
     */
    private val cert = byteArrayOf(0x30, 0x01, 0x7f)
    private val certSha256 = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }

    @Test
    fun theArchiveAndTheInstalledAppReportTheirSignerAsLowercaseSha256() {
        val apk = File(app.cacheDir, "update.apk")
        packageManager.setPackageArchiveInfo(
            apk.path,
            PackageInfo().apply {
                packageName = "com.pelnoza.poshost"
                // 1 shl 33 = 8589934592 is beyond Int range, so the version must be read as the
                // full long.
                longVersionCode = 1L shl 33
                signatures = arrayOf(Signature(cert))
            },
        )
        assertEquals(
            ArchiveInspector.Identity("com.pelnoza.poshost", 1L shl 33, certSha256),
            AndroidArchiveInspector(app).inspect(apk),
        )

        packageManager.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        assertEquals(certSha256, AndroidArchiveInspector(app).installedSignerSha256())
    }

    @Test
    fun anAppWithoutSignerThrows() {
        // No signatures are set on the installed package here, so the inspector throws
        // IllegalStateException instead of returning a digest.
        assertThrows(IllegalStateException::class.java) { AndroidArchiveInspector(app).installedSignerSha256() }
    }
}
