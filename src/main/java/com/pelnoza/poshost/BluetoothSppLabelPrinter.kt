/*
 * Sends TSPL label jobs to a printer over classic Bluetooth RFCOMM (SPP) or USB, choosing the path
 * by whether the address starts with "usb:". Bluetooth jobs resolve a bonded device through
 * selectAddress, cancel discovery, open a socket per job and pass the bytes to
 * BluetoothSppTransmission. USB jobs go to UsbBulkPrinter, which exists only when a Context was
 * given. Outcomes, including caught failures, come back as a PrintResult carrying a masked
 * address.
 */
package com.pelnoza.poshost

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.util.UUID

class BluetoothSppLabelPrinter(
    context: Context? = null,
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter(),
) {
    /**
     * Null when no Context is passed, so the USB branches below fall back to false, no USB entry,
     * or "USB_UNAVAILABLE".
     */
    private val usbPrinter = context?.let { UsbBulkPrinter(it) }

    data class BondedDevice(
        val name: String,
        val address: String,
        val majorDeviceClass: Int?,
        val transport: String = "bluetooth_spp",
        val permissionGranted: Boolean = true,
    )

    fun bondedDevices(): List<BondedDevice> {
        /**
         * Bonded Bluetooth devices are joined with at most one detected USB device; when none is
         * detected a null is appended, which filterNotNull removes before the case-insensitive
         * sort by name.
         */
        return (adapter?.bondedDevices.orEmpty().map { device ->
            BondedDevice(device.name.orEmpty(), device.address, device.bluetoothClass?.majorDeviceClass)
        } + usbPrinter?.deliDevice()?.let { BondedDevice(it.name, it.address, null, "usb", it.permissionGranted) })
            .filterNotNull()
            .sortedBy { it.name.lowercase() }
    }

    fun bondedDevice(preferredAddress: String? = null): BluetoothDevice? {
        val bonded = adapter?.bondedDevices.orEmpty()
        // Because selectAddress falls back to a DL-750W device, a null or unmatched preferred
        // address can still yield a device here.
        val selectedAddress = selectAddress(bonded.map { it.name to it.address }, preferredAddress)
        return bonded.firstOrNull { it.address == selectedAddress }
    }

    fun isAvailable(preferredAddress: String? = null): Boolean {
        // USB addresses are judged only by permission, Bluetooth addresses only by whether a
        // bonded device resolves.
        return if (preferredAddress?.startsWith("usb:") == true) usbPrinter?.hasPermission(preferredAddress) == true
        else bondedDevice(preferredAddress) != null
    }

    fun detectedDeliUsb(): UsbBulkPrinter.Device? = usbPrinter?.deliDevice()
    /**
     * When a bonded device resolves, even through the DL-750W fallback, its name alone decides;
     * e.g. "InnerPrinter" gives false. Otherwise only a "usb:" address equal to the detected USB
     * device's address counts.
     */
    fun isTsplAvailable(preferredAddress: String): Boolean = bondedDevice(preferredAddress)?.let { isTsplCandidate(it.name.orEmpty()) }
        ?: if (preferredAddress.startsWith("usb:")) detectedDeliUsb()?.address == preferredAddress else false

    fun requestAccess(preferredAddress: String, callback: (Boolean) -> Unit) {
        // Without a USB printer, or for a Bluetooth address, the callback runs before this method
        // returns.
        if (preferredAddress.startsWith("usb:")) usbPrinter?.requestPermission(preferredAddress, callback) ?: callback(false)
        else callback(isTsplAvailable(preferredAddress))
    }

    fun close() = usbPrinter?.close() ?: Unit

    fun calibrate(widthMm: Int, heightMm: Int, dpi: Int, preferredAddress: String): PrintResult {
        val data = TsplLabelCalibration.command(widthMm, heightMm, dpi)
        if (preferredAddress.startsWith("usb:")) {
            val result = usbPrinter?.transmit(preferredAddress, data)
            // A null transmit result means no USB printer, giving no masked address, zero chunks
            // and "USB_UNAVAILABLE"; the calibration wait is reported only when bytes were sent.
            return PrintResult(result?.sent == true, result?.let { maskUsb(preferredAddress) }, result?.bytes ?: data.size, result?.chunks ?: 0, if (result?.sent == true) BluetoothSppTransmission.CALIBRATION_WAIT_MS else 0L, result?.sent == true, if (result != null) result.error else "USB_UNAVAILABLE")
        }
        val device = bondedDevice(preferredAddress) ?: return PrintResult(false, null, data.size, 0, 0, false, "BLUETOOTH_SPP_NOT_BONDED")
        // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
        // connections.
        adapter?.cancelDiscovery()
        return try {
            // use closes the socket once the block ends, so each call opens its own connection.
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                val wait = BluetoothSppTransmission.sendCalibration(data, socket.outputStream)
                PrintResult(true, masked(device.address), data.size, 1, wait, true, null)
            }
        } catch (error: Throwable) {
            // Any Throwable, including a failed connect, becomes a failed result whose error is
            // the message or, lacking one, the class name.
            PrintResult(false, masked(device.address), data.size, 0, 0, false, error.message ?: error.javaClass.simpleName)
        }
    }

    fun print(bitmap: Bitmap, widthMm: Int, heightMm: Int, dpi: Int, preferredAddress: String? = null, calibrateBeforePrint: Boolean = false): PrintResult {
        if (preferredAddress?.startsWith("usb:") == true) {
            // The USB path always inverts the raster and never calibrates, even when
            // calibrateBeforePrint is true.
            val data = TsplBitmapEncoder.encode(bitmap, widthMm = widthMm, heightMm = heightMm, dpi = dpi, invertRaster = true)
            val result = usbPrinter?.transmit(preferredAddress, data)
            return PrintResult(result?.sent == true, result?.let { maskUsb(preferredAddress) }, result?.bytes ?: data.size, result?.chunks ?: 0, 0, false, if (result != null) result.error else "USB_UNAVAILABLE")
        }
        val device = bondedDevice(preferredAddress)
            ?: return PrintResult(false, null, 0, 0, 0, false, "BLUETOOTH_SPP_NOT_BONDED")
        val data = TsplBitmapEncoder.encode(
            bitmap = bitmap,
            widthMm = widthMm,
            heightMm = heightMm,
            dpi = dpi,
            invertRaster = requiresInvertedRaster(device.name.orEmpty()),
        )
        adapter?.cancelDiscovery()
        return runCatching {
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                var calibrationPerformed = false
                // Calibration and the label share one socket, with calibration sent first.
                if (calibrateBeforePrint) {
                    val calibration = TsplLabelCalibration.command(widthMm, heightMm, dpi)
                    val calibrationWaitMs = BluetoothSppTransmission.sendCalibration(calibration, socket.outputStream)
                    Log.i(TAG, "Deli gap calibration completed address=${masked(device.address)} ${widthMm}x${heightMm}mm@$dpi waitMs=$calibrationWaitMs")
                    calibrationPerformed = true
                }
                val stats = BluetoothSppTransmission.send(data, socket.outputStream)
                Log.i(TAG, "Bluetooth TSPL transmitted model=${device.name.orEmpty()} address=${masked(device.address)} bytes=${stats.bytesWritten} chunks=${stats.chunks} drainWaitMs=${stats.drainWaitMs} ${widthMm}x${heightMm}mm@$dpi")
                PrintResult(true, masked(device.address), data.size, stats.chunks, stats.drainWaitMs, calibrationPerformed, null)
            }
        }.getOrElse { error ->
            Log.e(TAG, "Bluetooth TSPL print failed address=${masked(device.address)}", error)
            PrintResult(false, masked(device.address), data.size, 0, 0, false, error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Keeps the last five characters, e.g. "AA:BB:CC:DD:EE:FF" becomes "••:••:••:••:EE:FF".
     */
    private fun masked(address: String): String = "••:••:••:••:${address.takeLast(5)}"
    /**
     * Keeps up to four characters after the last colon, e.g. "usb:1234:5678" becomes
     * "usb:••••:5678".
     */
    private fun maskUsb(address: String): String = "usb:••••:${address.substringAfterLast(':').takeLast(4)}"

    data class PrintResult(
        val sentToPrinter: Boolean,
        val maskedAddress: String?,
        val bytes: Int,
        val chunks: Int,
        val drainWaitMs: Long,
        val calibrationPerformed: Boolean,
        val error: String?,
    )

    companion object {
        private const val TAG = "BluetoothSppLabelPrinter"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * A non-blank preferred address wins with a case-insensitive match; e.g. devices
         * ("DL-750W_1-LE","A") and ("DL-750W_1","B") with no preference give "B".
         */
        fun selectAddress(devices: Collection<Pair<String?, String>>, preferredAddress: String? = null): String? {
            // Without a matching preferred address, the first classic (non-LE) DL-750W device is used.
            return devices.firstOrNull { preferredAddress?.isNotBlank() == true && it.second.equals(preferredAddress, true) }?.second
                ?: devices.firstOrNull { it.first?.startsWith("DL-750W_", true) == true && !it.first!!.endsWith("-LE", true) }?.second
        }

        /**
         * Rejects blank names, "InnerPrinter" and names ending in "-LE", all case-insensitively.
         */
        fun isTsplCandidate(name: String): Boolean = name.isNotBlank() && !name.equals("InnerPrinter", true) && !name.endsWith("-LE", true)

        /**
         * Matches the prefix without the underscore, so it accepts more names than selectAddress's
         * fallback does.
         */
        fun requiresInvertedRaster(name: String): Boolean = name.startsWith("DL-750W", true)
    }
}
