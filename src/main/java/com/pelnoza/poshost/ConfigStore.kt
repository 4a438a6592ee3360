/*
 * Persists terminal settings in a private SharedPreferences file and derives the terminal role and
 * connection URLs from them. save resolves the role, checks the host and normalizes ports and
 * text, then writes all keys in one batch; the getters trim text and return null for blank values.
 * A pos terminal points at the bundled UI and at loopback, while a waiter terminal points at a
 * remote host. When no role key is stored, reads fall back on the self-host flag and the host.
 */
package com.pelnoza.poshost

import android.content.Context
import java.net.URI
import java.util.Locale

class ConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isConfigured(): Boolean = prefs.contains(KEY_TERMINAL_ROLE) || selfHost() || !host().isNullOrBlank()

    /**
     * For WAITER a missing role defaults to waiter, so a saved host alone counts; CASHIER needs
     * the self-host flag or an explicit pos role.
     */
    fun isConfiguredFor(profile: TerminalAppProfile): Boolean = when (profile) {
        TerminalAppProfile.CASHIER -> selfHost() || prefs.getString(KEY_TERMINAL_ROLE, null) == ROLE_POS
        TerminalAppProfile.WAITER ->
            !host().isNullOrBlank() && prefs.getString(KEY_TERMINAL_ROLE, ROLE_WAITER) == ROLE_WAITER
    }

    fun selfHost(): Boolean = prefs.getBoolean(KEY_SELF_HOST, false)

    /**
     * A stored role wins; without one, self-host gives pos, a saved host gives waiter, and nothing
     * at all still gives pos.
     */
    fun terminalRole(): String =
        prefs.getString(KEY_TERMINAL_ROLE, null) ?: if (selfHost()) ROLE_POS else if (!host().isNullOrBlank()) ROLE_WAITER else ROLE_POS

    // Waiter terminals report "waiter"; every other terminal reports "cashier".
    fun damoRole(): String = if (terminalRole() == ROLE_WAITER) "waiter" else "cashier"

    fun host(): String? = prefs.getString(KEY_HOST, null)?.trim().takeUnless { it.isNullOrBlank() }

    fun uiPort(): Int = prefs.getInt(KEY_UI_PORT, DEFAULT_UI_PORT)

    fun lanPort(): Int = prefs.getInt(KEY_LAN_PORT, DEFAULT_LAN_PORT)

    fun storeNote(): String? = prefs.getString(KEY_STORE_NOTE, null)?.trim().takeUnless { it.isNullOrBlank() }

    /**
     * Cloud gateway base URL for online sync, or null when none is saved.
     */
    fun cloudBase(): String? = prefs.getString(KEY_CLOUD_BASE, null)?.trim().takeUnless { it.isNullOrBlank() }

    fun licenseToken(): String? = prefs.getString(KEY_LICENSE_TOKEN, null)?.trim().takeUnless { it.isNullOrBlank() }

    fun save(
        host: String,
        uiPort: Int?,
        lanPort: Int?,
        storeNote: String?,
        selfHost: Boolean = false,
        cloudBase: String? = null,
        licenseToken: String? = null,
        terminalRole: String? = null,
    ): Boolean {
        // Unknown roles are ignored: terminalRole "kiosk" with selfHost false resolves to waiter,
        // and a pos role writes the self-host flag as true.
        val role = terminalRole?.takeIf { it == ROLE_POS || it == ROLE_WAITER } ?: if (selfHost) ROLE_POS else ROLE_WAITER
        val embeddedPos = role == ROLE_POS
        val cleanHost = host.trim()
        // Only waiter terminals need a valid host; a pos terminal stores the trimmed host even
        // when it is blank.
        if (!embeddedPos && !isValidHost(cleanHost)) return false
        // All keys go in one editor batch written with apply, which returns before the disk write
        // finishes; a null or out-of-range port such as 70000 becomes the default.
        prefs.edit()
            .putString(KEY_TERMINAL_ROLE, role)
            .putBoolean(KEY_SELF_HOST, embeddedPos)
            .putString(KEY_HOST, cleanHost)
            .putInt(KEY_UI_PORT, uiPort?.takeIf { it in 1..65535 } ?: DEFAULT_UI_PORT)
            .putInt(KEY_LAN_PORT, lanPort?.takeIf { it in 1..65535 } ?: DEFAULT_LAN_PORT)
            .putString(KEY_STORE_NOTE, storeNote?.trim())
            .putString(KEY_CLOUD_BASE, normalizeCloudBase(cloudBase))
            .putString(KEY_LICENSE_TOKEN, licenseToken?.trim()?.takeIf { it.isNotBlank() })
            .apply()
        return true
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun derivedStartUrl(): String? =
        if (selfHost()) {
            SELF_HOST_UI_URL
        } else {
            host()?.let { "http://$it:${uiPort()}" }
        }

    fun derivedLanBaseUrl(): String? =
        if (selfHost()) {
            "http://127.0.0.1:${lanPort()}"
        } else {
            host()?.let { "http://$it:${lanPort()}" }
        }

    companion object {
        private const val PREFS_NAME = "pelnoza_poshost_config"
        const val KEY_SELF_HOST = "self_host"
        const val KEY_TERMINAL_ROLE = "terminal_role"
        const val ROLE_POS = "pos"
        const val ROLE_WAITER = "waiter"
        const val KEY_HOST = "core_host"
        const val KEY_UI_PORT = "ui_port"
        const val KEY_LAN_PORT = "lan_port"
        const val KEY_STORE_NOTE = "store_note"
        const val KEY_CLOUD_BASE = "cloud_base"
        const val KEY_LICENSE_TOKEN = "license_token"
        const val DEFAULT_UI_PORT = 9200
        const val DEFAULT_LAN_PORT = 9275
        const val DEFAULT_CLOUD_PORT = 9090
        const val SELF_HOST_UI_URL = "http://appassets.androidplatform.net/assets/posui/index.html"

        fun isValidHost(host: String): Boolean {
            val value = host.trim()
            if (value.isEmpty()) return false
            if (value.contains(" ") || value.contains("/") || value.contains(":")) return false
            if (!Regex("^[A-Za-z0-9.-]+$").matches(value)) return false
            if (value.startsWith(".") || value.endsWith(".") || value.startsWith("-")) return false
            return true
        }

        // Converts full-width characters to ASCII, trims, and lowercases the scheme.
        fun normalizeCloudBase(raw: String?): String? {
            // U+3000 becomes a space and U+FF01..U+FF5E shift down by 0xFEE0, so full-width Ｈ
            // becomes H; a blank result returns null.
            val value = raw
                ?.map { char -> if (char == '　') ' ' else if (char.code in 0xFF01..0xFF5E) (char.code - 0xFEE0).toChar() else char }
                ?.joinToString("")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val scheme = Regex("^https?://", RegexOption.IGNORE_CASE).find(value) ?: return value
            return scheme.value.lowercase(Locale.ROOT) + value.substring(scheme.range.last + 1)
        }

        /** Valid only for an http(s) URL with a host and no user info; null or blank is not valid. */
        fun isValidCloudBase(raw: String?): Boolean {
            val value = normalizeCloudBase(raw) ?: return false
            return try {
                val uri = URI(value)
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                ((scheme == "http" || scheme == "https") &&
                    !uri.host.isNullOrBlank() && uri.userInfo == null)
            } catch (_: Exception) {
                false
            }
        }
    }
}
