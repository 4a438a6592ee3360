package com.pelnoza.poshost.update

import java.io.File

/** Where an app update stands, as [AppUpdateManager] keeps it and [PosBridge] reports it. */
sealed class AppUpdateState {
    data object Idle : AppUpdateState()

    data class UpToDate(val channel: TerminalChannel, val entry: UpdateEntry) : AppUpdateState()

    data class Available(val channel: TerminalChannel, val entry: UpdateEntry) : AppUpdateState()

    /** [bytes] is the size of the partial file so far, resumed bytes included. */
    data class Downloading(val entry: UpdateEntry, val bytes: Long) : AppUpdateState()

    /** [apk] passed the size, hash, package, version and signer checks. */
    data class Verified(val entry: UpdateEntry, val apk: File) : AppUpdateState()

    data class Failed(val reason: UpdateFailure, val detail: String = "") : AppUpdateState()
}

/** Why a check or a download failed; reported to pos-ui as the lowercase name. */
enum class UpdateFailure {
    NETWORK,
    MANIFEST_INVALID,
    DOWNGRADE_REFUSED,
    STORAGE,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    SIGNER_MISMATCH,
}

/** One channel's release in the update manifest; [sha256] is lowercase hex of the APK. */
data class UpdateEntry(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val fileName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val required: Boolean,
    val notes: Notes,
) {
    data class Notes(val th: String, val en: String, val zh: String)
}

/** The manifest's verdict for the installed version code. */
sealed class UpdateDecision {
    data class Available(val entry: UpdateEntry) : UpdateDecision()

    data class UpToDate(val entry: UpdateEntry) : UpdateDecision()

    data class DowngradeRefused(val entry: UpdateEntry) : UpdateDecision()
}

/** The manifest key a terminal reads; its lowercase name is the key. */
enum class TerminalChannel {
    CASHIER,
    WAITER;

    companion object {
        /** "waiter" is the waiter channel; every other role is a cashier. */
        fun fromRole(role: String): TerminalChannel = if (role == "waiter") WAITER else CASHIER
    }
}

/** What [ApkInstaller.launch] did. */
enum class InstallLaunchResult { InstallerLaunched, PermissionRequired, Rejected }
