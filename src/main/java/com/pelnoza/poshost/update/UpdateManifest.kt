package com.pelnoza.poshost.update

import org.json.JSONObject

/**
 * The update manifest: a JSON object keyed by channel ("cashier", "waiter"), each value an
 * [UpdateEntry] object with notes as {"th", "en", "zh"}.
 */
class UpdateManifest private constructor(private val entries: Map<TerminalChannel, UpdateEntry>) {

    /** Throws when the manifest has no entry for [channel]. */
    fun entry(channel: TerminalChannel): UpdateEntry =
        entries[channel] ?: throw IllegalArgumentException("no entry for channel ${channel.name.lowercase()}")

    fun decide(channel: TerminalChannel, installedVersionCode: Long): UpdateDecision {
        val entry = entry(channel)
        return when {
            entry.versionCode > installedVersionCode -> UpdateDecision.Available(entry)
            entry.versionCode == installedVersionCode -> UpdateDecision.UpToDate(entry)
            else -> UpdateDecision.DowngradeRefused(entry)
        }
    }

    companion object {
        /** Throws on invalid JSON or an entry with a missing or mistyped field. */
        fun parse(raw: String): UpdateManifest {
            val root = JSONObject(raw)
            val entries = TerminalChannel.entries
                .filter { root.has(it.name.lowercase()) }
                .associateWith { parseEntry(root.getJSONObject(it.name.lowercase())) }
            return UpdateManifest(entries)
        }

        private fun parseEntry(json: JSONObject): UpdateEntry {
            val notes = json.getJSONObject("notes")
            return UpdateEntry(
                packageName = json.getString("packageName"),
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                fileName = json.getString("fileName"),
                url = json.getString("url"),
                size = json.getLong("size"),
                sha256 = json.getString("sha256"),
                required = json.getBoolean("required"),
                notes = UpdateEntry.Notes(
                    th = notes.getString("th"),
                    en = notes.getString("en"),
                    zh = notes.getString("zh"),
                ),
            )
        }
    }
}
