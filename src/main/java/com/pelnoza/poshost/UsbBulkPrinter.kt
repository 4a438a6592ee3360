/*
 * Finds USB devices that expose a printer-class interface, handles the runtime permission for
 * them, and writes raw bytes to a printer through its bulk OUT endpoint. Each device is keyed by a
 * string built from its vendor and product IDs, and every public call uses that key to look the
 * live UsbDevice up again. The constructor registers a receiver that completes pending permission
 * callbacks by key, and close() unregisters it. transmit() checks permission, then opens, claims,
 * writes in chunks, and releases and closes the connection once claimed.
 */
package com.pelnoza.poshost

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class UsbBulkPrinter(private val context: Context) {
    /**
     * Snapshot taken when listed, so permissionGranted can go stale after a later grant or detach.
     */
    data class Device(
        val address: String,
        val name: String,
        val vendorId: Int,
        val productId: Int,
        val serialNumber: String?,
        val permissionGranted: Boolean
    )

    /**
     * bytes is always the full input size, not the count written; chunks counts successful bulk
     * transfers before success or failure; error is a code string, null only on success.
     */
    data class Transmission(
        val sent: Boolean,
        val bytes: Int,
        val chunks: Int,
        val error: String?
    )

    private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * One pending callback per address, so a second request for the same address replaces the
     * first callback.
     */
    private val permissionCallbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != ACTION_USB_PERMISSION) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // A broadcast without a device extra is ignored, and its callback stays pending.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            } ?: return
            // Removing before invoking means each stored callback runs at most once.
            permissionCallbacks.remove(device.address())?.invoke(granted)
        }
    }

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is not exported; the permission PendingIntent reaches it because its
            // intent is limited to this app's package.
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(permissionReceiver, filter)
        }
    }

    fun close() {
        // unregisterReceiver throws if the receiver is already unregistered, so a second close()
        // does not fail.
        runCatching { context.unregisterReceiver(permissionReceiver) }
        permissionCallbacks.clear()
    }

    /**
     * Devices with no printer-class interface are skipped, and the result is sorted by display
     * name.
     */
    fun devices(): List<Device> = manager.deviceList.values.mapNotNull { device ->
        findPrinterInterface(device) ?: return@mapNotNull null
        // Built from vendor and product IDs only, so two printers of the same model share one
        // address and lookups return the first in deviceList.
        val address = device.address()
        // Name falls back to "USB printer" when both names are null or blank; reading the serial
        // can throw without permission, which yields null.
        Device(
            address = address,
            name = listOfNotNull(device.manufacturerName, device.productName).joinToString(" ").ifBlank { "USB printer" },
            vendorId = device.vendorId,
            productId = device.productId,
            serialNumber = runCatching { device.serialNumber }.getOrNull(),
            permissionGranted = manager.hasPermission(device)
        )
    }.sortedBy { it.name }

    fun builtInDevice(): Device? = selectBuiltIn(devices())
    fun deliDevice(): Device? = selectDeli(devices())

    fun hasPermission(address: String): Boolean = findDevice(address)?.let(manager::hasPermission) == true

    /**
     * The callback runs at once when the device is missing or already permitted, otherwise later
     * from permissionReceiver.
     */
    fun requestPermission(address: String, callback: (Boolean) -> Unit) {
        val device = findDevice(address)
        if (device == null) {
            callback(false)
            return
        }
        if (manager.hasPermission(device)) {
            callback(true)
            return
        }
        // Stored before the request so the broadcast can find it.
        permissionCallbacks[address] = callback
        // FLAG_MUTABLE on S and later lets the system add the device and granted extras to the
        // intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The request code address.hashCode() gives each address its own PendingIntent.
        manager.requestPermission(
            device,
            PendingIntent.getBroadcast(
                context,
                address.hashCode(),
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                flags
            )
        )
    }

    fun transmit(address: String, bytes: ByteArray): Transmission {
        val device = findDevice(address) ?: return Transmission(false, bytes.size, 0, "USB_PRINTER_NOT_FOUND")
        if (!manager.hasPermission(device)) return Transmission(false, bytes.size, 0, "USB_PERMISSION_REQUIRED")
        val intf = findPrinterInterface(device) ?: return Transmission(false, bytes.size, 0, "USB_PRINTER_INTERFACE_MISSING")
        val out = findOutEndpoint(intf) ?: return Transmission(false, bytes.size, 0, "USB_BULK_OUT_MISSING")
        val connection = manager.openDevice(device) ?: return Transmission(false, bytes.size, 0, "USB_OPEN_FAILED")
        // force=true detaches any kernel driver; on failure the opened connection is closed before
        // returning.
        if (!connection.claimInterface(intf, true)) {
            connection.close()
            return Transmission(false, bytes.size, 0, "USB_CLAIM_FAILED")
        }
        return try {
            var offset = 0
            var chunks = 0
            // Advances by the count actually written, e.g. 40000 bytes with full writes gives
            // 16384, 16384, 7232 and chunks=3; an empty array skips the loop and reports sent=true
            // with chunks=0.
            while (offset < bytes.size) {
                val len = minOf(CHUNK_BYTES, bytes.size - offset)
                val written = connection.bulkTransfer(out, bytes, offset, len, TRANSFER_TIMEOUT_MS)
                // A failed second chunk reports USB_WRITE_FAILED_AT_16384; returning here still
                // runs the finally block.
                if (written <= 0) return Transmission(false, bytes.size, chunks, "USB_WRITE_FAILED_AT_$offset")
                offset += written
                chunks += 1
            }
            Log.i(TAG, "USB printer transmitted address=$address bytes=${bytes.size} chunks=$chunks")
            Transmission(true, bytes.size, chunks, null)
        } finally {
            connection.releaseInterface(intf)
            connection.close()
        }
    }

    private fun UsbDevice.address(): String = "usb:$vendorId:$productId"
    /**
     * Queries deviceList on each call, so an unplugged device yields null.
     */
    private fun findDevice(address: String): UsbDevice? = manager.deviceList.values.firstOrNull { it.address() == address }

    /**
     * Only the first printer-class interface is used.
     */
    private fun findPrinterInterface(device: UsbDevice): UsbInterface? = (0 until device.interfaceCount)
        .map(device::getInterface)
        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /**
     * Only the first bulk endpoint with direction OUT is used.
     */
    private fun findOutEndpoint(intf: UsbInterface): UsbEndpoint? = (0 until intf.endpointCount)
        .map(intf::getEndpoint)
        .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }

    companion object {
        private const val TAG = "UsbBulkPrinter"
        private const val ACTION_USB_PERMISSION = "com.pelnoza.poshost.USB_PRINTER_PERMISSION"
        private const val CHUNK_BYTES = 16 * 1024
        /**
         * Applies to each bulkTransfer call, not to the whole transmission.
         */
        private const val TRANSFER_TIMEOUT_MS = 5000
        private const val IMIN_RECEIPT_VENDOR_ID = 0x0519
        private const val IMIN_RECEIPT_PRODUCT_ID = 0x2013
        internal const val DELI_VENDOR_ID = 0x09c5
        internal const val DELI_PRODUCT_ID = 0x0588

        /**
         * Needs both IDs plus a name containing either string, ignoring case; the fallback name
         * "USB printer" never matches.
         */
        internal fun selectBuiltIn(devices: List<Device>): Device? = devices.firstOrNull { device ->
            device.vendorId == IMIN_RECEIPT_VENDOR_ID &&
                device.productId == IMIN_RECEIPT_PRODUCT_ID &&
                (device.name.contains("MASUNG", ignoreCase = true) || device.name.contains("IP1000", ignoreCase = true))
        }

        /**
         * Needs both IDs plus "Deli" in the name, ignoring case.
         */
        internal fun selectDeli(devices: List<Device>): Device? = devices.firstOrNull { device ->
            device.vendorId == DELI_VENDOR_ID &&
                device.productId == DELI_PRODUCT_ID &&
                device.name.contains("Deli", ignoreCase = true)
        }
    }
}
