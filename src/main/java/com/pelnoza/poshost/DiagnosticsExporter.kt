/*
 * Builds one flat JSON object from its arguments, adds the device manufacturer and model only when
 * asked, and writes it to a new file in outputDir named with the current time in milliseconds. It
 * returns that file and its length on disk, and reads no app state of its own.
 */
package com.pelnoza.poshost

import android.os.Build
import java.io.File
import org.json.JSONObject

/** Writes one diagnostics JSON file of the values it is handed. */
class DiagnosticsExporter {
    data class Export(val file: File, val size: Long)

    fun export(
        outputDir: File,
        appRole: String,
        versionCode: Long,
        versionName: String,
        lanBaseUrl: String,
        printerBound: Boolean,
        printerStatus: String?,
        includeDeviceIdentity: Boolean,
        currentScene: String?,
        localeTag: String?,
    ): Export {
        val json = JSONObject()
            .put("appRole", appRole)
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("lanBaseUrl", lanBaseUrl)
            .put("printerBound", printerBound)
            .put("printerStatus", printerStatus ?: JSONObject.NULL)
            .put("currentScene", currentScene ?: JSONObject.NULL)
            .put("localeTag", localeTag ?: JSONObject.NULL)
        if (includeDeviceIdentity) {
            json.put("deviceManufacturer", Build.MANUFACTURER).put("deviceModel", Build.MODEL)
        }
        outputDir.mkdirs()
        /**
         * Two exports in the same millisecond get the same name, and the later one overwrites the
         * earlier.
         */
        val file = File(outputDir, "diagnostics-${System.currentTimeMillis()}.json")
        file.writeText(json.toString())
        return Export(file, file.length())
    }
}
