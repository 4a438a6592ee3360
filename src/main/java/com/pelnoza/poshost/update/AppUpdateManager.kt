/*
 * Checks an update manifest against the installed version for a terminal role, then downloads,
 * verifies and stages the matching APK. fetchAndCheck reads the manifest text through the
 * transport and passes it to check, which records an Available, UpToDate or Failed result. stage
 * downloads the entry into a .part file, checks its size, SHA-256, package name, version code and
 * signer, then renames it to the final APK. Every outcome goes into the shared state, which check
 * reads to keep an already verified APK.
 */
package com.pelnoza.poshost.update

import java.io.File
import java.security.MessageDigest

class AppUpdateManager(
    cacheDir: File,
    private val transport: UpdateTransport,
    private val archiveInspector: ArchiveInspector,
    private val expectedPackageName: String = "com.pelnoza.poshost",
) {
    /**
     * Created on demand by stage; holds at most one resumable .part file plus the staged APKs.
     */
    private val updateDir = File(cacheDir, "app-update")

    /**
     * Volatile so a new state written by one thread, including download progress, is seen by
     * readers on other threads.
     */
    @Volatile
    var state: AppUpdateState = AppUpdateState.Idle
        private set

    fun check(
        manifestRaw: String,
        role: String,
        installedVersionCode: Long,
    ): AppUpdateState {
        // Any exception from parsing, role lookup, entry lookup or the package check becomes
        // MANIFEST_INVALID with its message.
        state = try {
            val manifest = UpdateManifest.parse(manifestRaw)
            val channel = TerminalChannel.fromRole(role)
            val entry = manifest.entry(channel)
            require(entry.packageName == expectedPackageName) { "package mismatch" }
            // If stage already verified an APK with the same version code and hash and the file
            // still exists, that state is returned unchanged, so a recheck does not fall back to
            // Available and force a new download.
            val existingVerified = state.takeIf {
                it is AppUpdateState.Verified &&
                    it.entry.versionCode == entry.versionCode &&
                    it.entry.sha256 == entry.sha256 &&
                    it.apk.exists()
            }
            if (existingVerified != null) {
                return existingVerified
            }
            when (val decision = manifest.decide(channel, installedVersionCode)) {
                is UpdateDecision.Available -> AppUpdateState.Available(channel, decision.entry)
                is UpdateDecision.UpToDate -> AppUpdateState.UpToDate(channel, decision.entry)
                is UpdateDecision.DowngradeRefused ->
                    AppUpdateState.Failed(UpdateFailure.DOWNGRADE_REFUSED)
            }
        } catch (error: Exception) {
            AppUpdateState.Failed(UpdateFailure.MANIFEST_INVALID, error.message.orEmpty())
        }
        return state
    }

    fun fetchAndCheck(
        manifestUrl: String,
        role: String,
        installedVersionCode: Long,
    ): AppUpdateState {
        val raw = try {
            // Caps the manifest at 131072 bytes.
            transport.fetchText(manifestUrl, maxBytes = 128 * 1024)
        } catch (error: Exception) {
            state = AppUpdateState.Failed(UpdateFailure.NETWORK, error.message.orEmpty())
            return state
        }
        return check(raw, role, installedVersionCode)
    }

    fun stage(entry: UpdateEntry, installedSignerSha256: String): AppUpdateState {
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            state = AppUpdateState.Failed(UpdateFailure.STORAGE, "cannot create update directory")
            return state
        }
        // Any file name containing "waiter" gives the waiter prefix; for example, version 42
        // stages as waiter-42.apk.part and then waiter-42.apk.
        val role = if (entry.fileName.contains("waiter")) "waiter" else "cashier"
        val partial = File(updateDir, "$role-${entry.versionCode}.apk.part")
        val finalApk = File(updateDir, "$role-${entry.versionCode}.apk")
        // Deletes every other partial download, so only the current version's file can be resumed.
        updateDir.listFiles()
            ?.filter { it.name.endsWith(".part") && it != partial }
            ?.forEach { it.delete() }

        // A partial file larger than expected cannot be resumed.
        if (partial.length() > entry.size) partial.delete()

        return try {
            var lastError: Exception? = null
            // Up to three attempts with exponential backoff between them.
            if (partial.length() != entry.size) for (attempt in 0 until 3) {
                try {
                    transport.download(entry.url, partial) { downloaded ->
                        state = AppUpdateState.Downloading(entry, downloaded)
                    }
                    // Clears an error left by an earlier attempt once a later one succeeds.
                    lastError = null
                    break
                } catch (error: Exception) {
                    lastError = error
                    // Waits 500 ms after the first failure and 1000 ms after the second, with no
                    // wait after the last.
                    if (attempt < 2) Thread.sleep(500L shl attempt)
                }
            }
            // Rethrows to the outer catch, which reports the failure as NETWORK.
            lastError?.let { throw it }
            // The size is checked before hashing, so a short or long file is rejected without
            // reading it.
            if (partial.length() != entry.size) {
                return failAndDelete(partial, UpdateFailure.SIZE_MISMATCH)
            }
            if (sha256(partial) != entry.sha256) {
                return failAndDelete(partial, UpdateFailure.HASH_MISMATCH)
            }
            val identity = archiveInspector.inspect(partial)
            if (identity.packageName != expectedPackageName) {
                return failAndDelete(partial, UpdateFailure.PACKAGE_MISMATCH)
            }
            if (identity.versionCode != entry.versionCode) {
                return failAndDelete(partial, UpdateFailure.VERSION_MISMATCH)
            }
            // The signer digests are compared ignoring case, so upper- and lowercase hex both
            // match.
            if (!identity.signerSha256.equals(installedSignerSha256, ignoreCase = true)) {
                return failAndDelete(partial, UpdateFailure.SIGNER_MISMATCH)
            }
            // Removes an APK left from an earlier run so the rename can take its name.
            if (finalApk.exists() && !finalApk.delete()) {
                return failAndDelete(partial, UpdateFailure.STORAGE)
            }
            if (!partial.renameTo(finalApk)) {
                return failAndDelete(partial, UpdateFailure.STORAGE)
            }
            state = AppUpdateState.Verified(entry, finalApk)
            state
        } catch (error: Exception) {
            AppUpdateState.Failed(UpdateFailure.NETWORK, error.message.orEmpty()).also { state = it }
        }
    }

    /**
     * Deleting the partial file makes the next stage download from the start instead of resuming
     * bad bytes.
     */
    private fun failAndDelete(partial: File, reason: UpdateFailure): AppUpdateState.Failed {
        partial.delete()
        return AppUpdateState.Failed(reason).also { state = it }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces 64 lowercase hex characters, which must match entry.sha256 exactly, since that
        // comparison is case-sensitive.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
