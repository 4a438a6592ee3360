/*
 * Records, per print job, whether a physical print is dispatching, sent, failed safely or
 * uncertain, so a caller can refuse to print the same job twice. A caller first calls begin with a
 * job key and a fingerprint from fingerprint(). On Started, the record is already stored as
 * DISPATCHING, and the caller then reports the outcome through markSent, markSafeFailure or
 * markUncertain. Each record is a JSON string in shared preferences, stored under a SHA-256 of the
 * trimmed job key. begin and the mark methods are synchronized on the instance, so begin's read,
 * decide and write run as one step against other such calls on the same ledger.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Durable per-job record of physical print attempts, keyed by a hash of the
 * job key and stored in shared preferences, so a job is not printed twice.
 */
class PhysicalPrintLedger(context: Context) {
    private val preferences = context.getSharedPreferences(
        "pelnoza_physical_print_ledger",
        Context.MODE_PRIVATE,
    )

    /**
     * DISPATCHING and UNCERTAIN block a later begin, SENT yields AlreadySent, and FAILED_SAFE lets
     * a retry start.
     */
    enum class State { DISPATCHING, SENT, FAILED_SAFE, UNCERTAIN }

    sealed class BeginResult {
        data object Started : BeginResult()
        data object Untracked : BeginResult()
        data object AlreadySent : BeginResult()
        data class Blocked(val state: State) : BeginResult()
        data object PayloadConflict : BeginResult()
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun begin(jobKey: String?, fingerprint: String): BeginResult {
        val normalizedKey = jobKey?.trim().orEmpty()
        // A null or blank key stores nothing, so such jobs are never deduplicated.
        if (normalizedKey.isEmpty()) return BeginResult.Untracked
        val key = storageKey(normalizedKey)
        // A stored value that fails to decode becomes null and is treated as no record, so the job
        // may start again.
        val current = preferences.getString(key, null)?.let(::decode)
        val result = decide(current?.fingerprint, current?.state, fingerprint)
        if (result != BeginResult.Started) return result
        // The record is persisted before Started is returned, so if the outcome is never reported,
        // it stays DISPATCHING and later begin calls are Blocked.
        write(key, normalizedKey, fingerprint, State.DISPATCHING)
        return result
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun markSent(jobKey: String?, fingerprint: String) =
        update(jobKey, fingerprint, State.SENT)

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun markSafeFailure(jobKey: String?, fingerprint: String) =
        update(jobKey, fingerprint, State.FAILED_SAFE)

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun markUncertain(jobKey: String?, fingerprint: String) =
        update(jobKey, fingerprint, State.UNCERTAIN)

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun update(jobKey: String?, fingerprint: String, state: State) {
        val normalizedKey = jobKey?.trim().orEmpty()
        // Blank keys are ignored, matching begin's Untracked case.
        if (normalizedKey.isEmpty()) return
        // The stored record is overwritten without checking its current state or fingerprint.
        write(storageKey(normalizedKey), normalizedKey, fingerprint, state)
    }

    @Throws(JSONException::class)
    private fun write(storageKey: String, jobKey: String, fingerprint: String, state: State) {
        val value = JSONObject()
            .put("jobKey", jobKey)
            .put("fingerprint", fingerprint)
            .put("state", state.name)
            .put("updatedAt", System.currentTimeMillis())
            .toString()
        // commit writes synchronously and reports success, and a false result is raised as an
        // exception rather than dropped.
        if (!preferences.edit().putString(storageKey, value).commit()) {
            throw IllegalStateException("physical print ledger commit failed")
        }
    }

    private fun decode(encoded: String): Record? = try {
        val value = JSONObject(encoded)
        Record(
            fingerprint = value.getString("fingerprint"),
            state = State.valueOf(value.getString("state")),
        )
    } catch (_: Throwable) {
        null
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun storageKey(jobKey: String) = "job:${sha256(jobKey)}"

    private data class Record(val fingerprint: String, val state: State)

    companion object {
        /**
         * A new attempt may start when there is no prior record or the prior
         * attempt failed safely. A different fingerprint for the same job is a
         * conflict; a sent job is reported as such; a dispatching or uncertain
         * job is blocked.
         */
        internal fun decide(existingFingerprint: String?, existingState: State?, fingerprint: String): BeginResult = when {
            // The fingerprint is checked first, so a stored "abc" met by a new "abd" gives
            // PayloadConflict even when the stored state is SENT.
            existingFingerprint != null && existingFingerprint != fingerprint -> BeginResult.PayloadConflict
            existingState == null -> BeginResult.Started
            existingState == State.SENT -> BeginResult.AlreadySent
            existingState == State.DISPATCHING || existingState == State.UNCERTAIN -> BeginResult.Blocked(existingState)
            else -> BeginResult.Started
        }

        /**
         * Hashes the payload's explicit print fingerprint, or the whole payload
         * when that field is blank.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun fingerprint(payload: JSONObject): String {
            // optString yields an empty string for a missing key, so a missing or blank
            // printFingerprint falls back to hashing the whole payload text.
            val explicit = payload.optString("printFingerprint").trim()
            return sha256(explicit.ifEmpty { payload.toString() })
        }

        /**
         * The result is lower-case hex, 64 characters for the 32-byte digest.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
