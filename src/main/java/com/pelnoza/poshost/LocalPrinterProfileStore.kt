/*
 * Persists a single label-printer profile as JSON in private SharedPreferences under one key.
 * bindLabel validates a profile and then stores it. loadLabel parses the stored profile back,
 * yielding null when nothing is stored or parsing fails. A default profile can also be built from
 * a detected USB device, and it passes bindLabel's checks.
 */
package com.pelnoza.poshost

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

class LocalPrinterProfileStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pelnoza_printer_profiles", Context.MODE_PRIVATE)

    data class Profile(
        val printerId: Long?,
        val name: String,
        val model: String,
        val role: String,
        val transport: String,
        val protocol: String,
        val address: String,
        val paperWidthMm: Int,
        val paperHeightMm: Int,
        val dpi: Int
    ) {
        // Putting a null printerId omits the key. fromJson then reads 0 and maps it back to null.
        fun toJson(): JSONObject = JSONObject()
            .put("printerId", printerId)
            .put("name", name)
            .put("model", model)
            .put("role", role)
            .put("transport", transport)
            .put("protocol", protocol)
            .put("address", address)
            .put("paperWidthMm", paperWidthMm)
            .put("paperHeightMm", paperHeightMm)
            .put("dpi", dpi)

        companion object {
            // Returns a profile only when both vendor and product IDs match and the device name
            // contains the expected text, ignoring case. Otherwise it returns null. The defaults
            // are 40×30 mm at 203 dpi.
            fun forDetectedDeliUsb(device: UsbBulkPrinter.Device): Profile? =
                if (device.vendorId == UsbBulkPrinter.DELI_VENDOR_ID && device.productId == UsbBulkPrinter.DELI_PRODUCT_ID &&
                    device.name.contains("Deli", ignoreCase = true)
                ) Profile(
                    printerId = null,
                    name = device.name,
                    model = "",
                    role = "qr_label",
                    transport = "usb",
                    protocol = "",
                    address = device.address,
                    paperWidthMm = 40,
                    paperHeightMm = 30,
                    dpi = 203
                ) else null

            // A missing role, transport, protocol or address makes getString throw, and
            // runCatching turns that into null. Numeric fields are clamped, for example a width of
            // 120 becomes 108.
            fun fromJson(text: String): Profile? = runCatching {
                val json = JSONObject(text)
                Profile(
                    printerId = json.optLong("printerId").takeIf { it > 0 },
                    name = json.optString("name", "Bluetooth label printer"),
                    model = json.optString("model", ""),
                    role = json.getString("role"),
                    transport = json.getString("transport"),
                    protocol = json.getString("protocol"),
                    address = json.getString("address"),
                    paperWidthMm = json.optInt("paperWidthMm", 40).coerceIn(20, 108),
                    paperHeightMm = json.optInt("paperHeightMm", 30).coerceIn(15, 150),
                    dpi = json.optInt("dpi", 203).coerceIn(180, 600)
                )
            }.getOrNull()
        }
    }

    fun loadLabel(): Profile? = prefs.getString(LABEL_KEY, null)?.let(Profile::fromJson)

    /**
     * Each check throws IllegalArgumentException before anything is written. The write uses apply,
     * so it is committed to disk asynchronously.
     */
    fun bindLabel(profile: Profile) {
        require(profile.role == "qr_label") { "label printer role must be qr_label" }
        require(profile.transport in setOf("bluetooth_spp", "usb")) { "label printer transport unsupported" }
        require(profile.protocol == "") { "unsupported local label protocol" }
        prefs.edit().putString(LABEL_KEY, profile.toJson().toString()).apply()
    }

    fun unbindLabel() {
        prefs.edit().remove(LABEL_KEY).apply()
    }

    companion object {
        private const val LABEL_KEY = "role.qr_label"
    }
}
