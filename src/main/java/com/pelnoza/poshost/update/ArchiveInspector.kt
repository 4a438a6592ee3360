package com.pelnoza.poshost.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest

/** Reads who a downloaded APK claims to be. */
interface ArchiveInspector {
    fun inspect(file: File): Identity

    /** [signerSha256] is the SHA-256 of the signing certificate, lowercase hex. */
    data class Identity(val packageName: String, val versionCode: Long, val signerSha256: String)
}

/** [ArchiveInspector] through PackageManager; also gives the installed app's own signer. */
class AndroidArchiveInspector(private val context: Context) : ArchiveInspector {

    /** Throws when the file is no readable APK or carries no signer. */
    override fun inspect(file: File): ArchiveInspector.Identity {
        val info = context.packageManager.getPackageArchiveInfo(file.path, SIGNER_FLAG)
            ?: throw IllegalArgumentException("not a readable APK: ${file.name}")
        return ArchiveInspector.Identity(info.packageName, info.longVersionCode, signerSha256(info))
    }

    /** The signer of this app as installed; throws when it has none. */
    fun installedSignerSha256(): String =
        signerSha256(context.packageManager.getPackageInfo(context.packageName, SIGNER_FLAG))

    private companion object {
        // GET_SIGNATURES gives one reading on every API level: for a rotated key it is the
        // original certificate, the same for the archive and the installed app of one lineage.
        @Suppress("DEPRECATION")
        const val SIGNER_FLAG = PackageManager.GET_SIGNATURES

        @Suppress("DEPRECATION")
        fun signerSha256(info: PackageInfo): String {
            val signer = info.signatures?.firstOrNull() ?: throw IllegalStateException("no signer for ${info.packageName}")
            return MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
