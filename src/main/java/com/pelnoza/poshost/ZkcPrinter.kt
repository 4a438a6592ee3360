/*
 * Chooses one print channel per device and sends every receipt, status and probe call through it.
 * The channels are a built-in USB printer-class device found by UsbBulkPrinter, the Sunmi inner
 * printer service on SUNMI-branded hardware, or a ZKC AIDL service bound by action and package.
 * Binding is asynchronous: bind() only starts the connection, and readiness arrives later through
 * onReady from the USB permission result, the Sunmi callback or the ServiceConnection. Unexpected
 * service disconnects queue a delayed unbind-and-rebind on the main looper, so callers must call
 * bind() before printing and unbind() to stop that cycle.
 */
package com.pelnoza.poshost

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.smartdevice.aidl.ICallBack
import com.smartdevice.aidl.IZKCService
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * 自动匹配当前设备的打印通道：
 * - SUNMI 厂商设备使用 Sunmi 打印服务 API，除非检测到设备自带 USB printer-class 打印机。
 * - 其它设备使用 ZKC AIDL；若检测到设备自带 USB printer-class 打印机，则旁路 AIDL 直接发送字节。
 */
class ZkcPrinter(private val context: Context) {

    companion object {
        private const val TAG = "ZkcPrinter"
        private const val ACTION  = "com.zkc.aidl.all"
        private const val PACKAGE = "com.smartdevice.aidl"

        const val ALIGN_LEFT   = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_RIGHT  = 2

        private const val MODULE_PRINTER = 8
        private const val CALLBACK_FLAG  = "printbridge"

        /**
         * Both Sunmi and built-in USB hardware get the wider head, for example useSunmi=false with
         * a USB device gives 576, and only the plain ZKC case gives 384.
         */
        internal fun effectivePaperWidthDots(useSunmi: Boolean, hasBuiltInUsbPrinter: Boolean): Int =
            if (useSunmi || hasBuiltInUsbPrinter) 576 else 384

        /**
         * A detected USB device wins even on SUNMI hardware and is the only case that fills model
         * and USB ids. Otherwise both service channels report protocol "sunmi_bitmap" and differ
         * only in name.
         */
        internal fun receiptRoute(useSunmi: Boolean, usbDevice: UsbBulkPrinter.Device?): ReceiptRoute {
            if (usbDevice != null) {
                return ReceiptRoute(
                    name = usbDevice.name,
                    transport = "usb",
                    protocol = "escpos",
                    model = usbDevice.name,
                    vendorId = usbDevice.vendorId,
                    productId = usbDevice.productId
                )
            }
            return ReceiptRoute(
                name = if (useSunmi) "SUNMI built-in 80mm" else "Built-in 80mm",
                transport = "android_builtin",
                protocol = "sunmi_bitmap"
            )
        }
    }

    /**
     * model, vendorId and productId stay null unless the route came from a USB device.
     */
    data class ReceiptRoute(
        val name: String,
        val transport: String,
        val protocol: String,
        val model: String? = null,
        val vendorId: Int? = null,
        val productId: Int? = null
    )

    /**
     * The service paths report 1 chunk on success and 0 on rejection, while USB passes through the
     * transmitter's own chunk count.
     */
    data class ReceiptTransmission(
        val sent: Boolean,
        val chunks: Int,
        val error: String? = null
    )

    @Volatile private var service: IZKCService? = null
    @Volatile private var sunmiService: SunmiPrinterService? = null
    private val usbPrinter = UsbBulkPrinter(context)
    /**
     * Fixed once at construction with a case-insensitive match, so it never changes while this
     * object lives.
     */
    private val useSunmiBackend = Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)
    /**
     * Set only inside bind() when a built-in USB device is found; while true, most methods below
     * check it before either service channel.
     */
    private var useUsbBackend = false
    private var usbAddress: String? = null
    /**
     * Holds the last USB permission result, so USB readiness means permission granted, not that a
     * transfer has succeeded.
     */
    private var usbReady = false

    // 绑定结果回调：true 表示打印通道可用
    var onReady: ((Boolean) -> Unit)? = null

    /**
     * The service channels check binder liveness, so a dead remote process reads false even before
     * its disconnect callback runs.
     */
    val isBound: Boolean get() {
        if (useUsbBackend) return usbReady
        if (useSunmiBackend) return sunmiService?.asBinder()?.isBinderAlive == true
        return service?.asBinder()?.isBinderAlive == true
    }

    /**
     * Queries the USB device on every read, so it can report 576 even before bind() has run.
     */
    val paperWidthDots: Int
        get() = effectivePaperWidthDots(useSunmiBackend, useUsbBackend || usbPrinter.builtInDevice() != null)

    val receiptRoute: ReceiptRoute
        get() = receiptRoute(useSunmiBackend, usbPrinter.builtInDevice())

    /**
     * The service reference is stored before onReady(true), so a listener can print at once. A
     * disconnect clears it and starts the rebind cycle.
     */
    private val sunmiCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            Log.i(TAG, "SUNMI printer connected model=${safeSunmiModel(service)}")
            sunmiService = service
            onReady?.invoke(true)
        }

        override fun onDisconnected() {
            Log.w(TAG, "SUNMI printer disconnected")
            sunmiService = null
            onReady?.invoke(false)
            scheduleRebind()
        }
    }

    // ZKC 服务事件回调；事件内容不做处理
    private val callback = object : ICallBack.Stub() {
        override fun onReturnValue(buffer: ByteArray?, size: Int) {}
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.i(TAG, "onServiceConnected: name=$name binder=$binder")
            val s = IZKCService.Stub.asInterface(binder)
            service = s
            // 连上后先 getDeviceModel() 做一次探活写日志，再初始化模块 flag
            try {
                // Any failure in the probe or module setup is only logged and does not stop
                // readiness from being reported.
                s?.let {
                    Log.i(TAG, "getDeviceModel() = " + it.getDeviceModel())
                    it.setModuleFlag(MODULE_PRINTER)
                    Log.i(TAG, "setModuleFlag($MODULE_PRINTER) OK")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "post-connect setup failed", e)
            }
            // 注册回调（失败不影响主流程）
            try {
                s?.let {
                    it.registerCallBack(CALLBACK_FLAG, callback)
                    Log.i(TAG, "registerCallBack($CALLBACK_FLAG) OK")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "registerCallBack failed (non-fatal): ${e.message}")
            }
            // Readiness depends only on getting an interface, not on whether the setup or callback
            // registration succeeded.
            onReady?.invoke(s != null)
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "onServiceDisconnected: name=$name -> 自动重绑")
            service = null
            onReady?.invoke(false)
            scheduleRebind()
        }
    }

    /** 绑定意外断开 1.5s 后自动重绑 */
    private val rebindHandler = Handler(Looper.getMainLooper())
    /**
     * Clearing pending posts first collapses repeated disconnects into one rebind 1.5 s after the
     * last. Unbinding the old connection first avoids binding the same connection twice, and any
     * error from it is ignored because it may already be unbound.
     */
    private fun scheduleRebind() {
        rebindHandler.removeCallbacksAndMessages(null)
        rebindHandler.postDelayed({
            try {
                if (useSunmiBackend) {
                    InnerPrinterManager.getInstance().unBindService(context, sunmiCallback)
                } else {
                    context.unbindService(connection)
                }
            } catch (_: Throwable) {}
            Log.i(TAG, "rebind bindService ...")
            // bind() reruns the whole channel choice, so a USB device found by then takes over
            // from the service.
            bind()
        }, 1500L)
    }

    /** 调 BIND_AUTO_CREATE 拉起打印服务。返回 true 表示 intent 命中；真正可用要看 onReady。 */
    fun bind(): Boolean {
        // USB is checked first; returning true here only means the permission request was issued,
        // and the grant arrives later through onReady.
        usbPrinter.builtInDevice()?.let { device ->
            useUsbBackend = true
            usbAddress = device.address
            usbPrinter.requestPermission(device.address) { granted ->
                usbReady = granted
                Log.i(TAG, "USB built-in printer permission=$granted model=${device.name}")
                onReady?.invoke(granted)
            }
            return true
        }
        if (useSunmiBackend) {
            return try {
                val ok = InnerPrinterManager.getInstance().bindService(context, sunmiCallback)
                Log.i(TAG, "SUNMI bindService() -> $ok")
                // A refused bind is reported as not ready at once, because no callback will
                // follow.
                if (!ok) onReady?.invoke(false)
                ok
            } catch (e: InnerPrinterException) {
                Log.e(TAG, "SUNMI bindService failed", e)
                onReady?.invoke(false)
                false
            }
        }
        // Setting the package makes the intent explicit, so only that one app's service can answer
        // it.
        val intent = Intent(ACTION).setPackage(PACKAGE)
        val ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        Log.i(TAG, "bindService(action=$ACTION pkg=$PACKAGE) -> $ok")
        if (!ok) onReady?.invoke(false)
        return ok
    }

    fun unbind() {
        // Cancelling the pending rebind first stops a queued rebind from binding again 1.5 s after
        // this unbind.
        rebindHandler.removeCallbacksAndMessages(null)
        if (useUsbBackend) {
            usbReady = false
            usbPrinter.close()
            return
        }
        if (useSunmiBackend) {
            try { InnerPrinterManager.getInstance().unBindService(context, sunmiCallback) }
            catch (e: Throwable) { Log.w(TAG, "SUNMI unbind: ${e.message}") }
            sunmiService = null
            return
        }
        // The callback is unregistered while the binder is still held, before the connection is
        // dropped.
        try { service?.unregisterCallBack(CALLBACK_FLAG, callback) } catch (e: Throwable) { Log.w(TAG, "unregisterCallBack: ${e.message}") }
        try { context.unbindService(connection) } catch (e: Exception) { Log.w(TAG, "unbind: $e") }
        service = null
    }

    /**
     * Throws IllegalStateException when unbound, and the calling print methods let it propagate.
     */
    private fun requireService(): IZKCService =
        service ?: error("打印服务未绑定(service=null)")

    /**
     * Gives the raw handle without a bound check, so callers must handle null.
     */
    fun serviceHandle(): IZKCService? = service

    /** 打印前把模块 flag 设为打印机；Sunmi 下跳过 */
    fun setModuleForPrint() {
        if (useSunmiBackend) return // Sunmi：不需要
        // A missing service is caught here too and only logged.
        try { requireService().setModuleFlag(MODULE_PRINTER) }
        catch (e: Throwable) { Log.w(TAG, "setModuleForPrint: ${e.message}") }
    }

    /**
     * Unlike the probes below, this throws when USB permission is missing or the chosen service is
     * unbound.
     */
    fun printerInit() {
        if (useUsbBackend) {
            if (!usbReady) error("USB printer permission missing")
            return
        }
        if (useSunmiBackend) {
            requireSunmi().printerInit(null)
            return
        }
        setModuleForPrint()
        requireService().printerInit()
    }
    /**
     * USB maps permission to "1" or null, and Sunmi errors become null. The ZKC branch is not
     * wrapped, so it throws when unbound.
     */
    val status: String? get() =
        if (useUsbBackend) if (usbReady) "1" else null
        else if (useSunmiBackend) {
            runCatching { requireSunmi().updatePrinterState().toString() }.getOrNull()
        } else requireService().printerStatus
    /**
     * Any exception, including an unbound service, yields null.
     */
    fun serviceVersion(): String? = runCatching {
        if (useUsbBackend) "usb-printer-class"
        else if (useSunmiBackend) requireSunmi().serviceVersion
        else requireService().serviceVersion
    }.getOrNull()
    /** 实时探活；任何异常都视为不可用 */
    fun checkAvailable(): Boolean = runCatching {
        // Sunmi counts as available only when its state equals 1.
        if (useUsbBackend) usbReady
        else if (useSunmiBackend) requireSunmi().updatePrinterState() == 1
        else requireService().checkPrinterAvailable()
    }.getOrDefault(false)

    /**
     * Sunmi checks the printer state before printing: state 3, for example, returns error
     * "SUNMI_STATE_3" with nothing sent. USB encodes the bitmap to ESC/POS bytes and copies the
     * transfer result.
     */
    fun printReceiptBitmapDetailed(bitmap: Bitmap): ReceiptTransmission {
        if (useUsbBackend) {
            val addr = usbAddress ?: return ReceiptTransmission(false, 0, "USB_ADDRESS_MISSING")
            val data = EscPosBitmapEncoder.encode(bitmap)
            val tx = usbPrinter.transmit(addr, data)
            Log.i(
                TAG,
                "USB receipt print sent=${tx.sent} bytes=${tx.bytes} chunks=${tx.chunks} error=${tx.error}"
            )
            return ReceiptTransmission(tx.sent, tx.chunks, tx.error)
        }
        if (useSunmiBackend) {
            val svc = requireSunmi()
            val state = svc.updatePrinterState()
            if (state != 1) {
                Log.w(TAG, "SUNMI print rejected: printerState=$state")
                return ReceiptTransmission(false, 0, "SUNMI_STATE_$state")
            }
            svc.printBitmap(bitmap, null)
            Log.i(TAG, "SUNMI printBitmap() accepted width=${bitmap.width} height=${bitmap.height}")
            return ReceiptTransmission(true, 1)
        }
        // Called outside the try, so an unbound ZKC service throws instead of returning a failed
        // transmission.
        val svc = requireService()
        // 主路径 printBitmap，失败时回退 printRasterImage
        return try {
            svc.printBitmap(bitmap)
            Log.i(TAG, "printBitmap() primary path completed")
            ReceiptTransmission(true, 1)
        } catch (e: Throwable) {
            Log.w(TAG, "printBitmap failed, fallback printRasterImage: ${e.message}")
            // An exception from the fallback propagates. On a false result the reported error is
            // the first failure's message.
            val ok = svc.printRasterImage(bitmap)
            Log.i(TAG, "fallback printRasterImage() -> $ok")
            ReceiptTransmission(ok, if (ok) 1 else 0, if (ok) null else e.message)
        }
    }

    /**
     * Drops the chunk count and error detail, keeping only whether the data was sent.
     */
    fun printReceiptBitmap(bitmap: Bitmap): Boolean = printReceiptBitmapDetailed(bitmap).sent

    /** 生成 QR bitmap；仅 ZKC 通道支持，其它通道返回 null */
    fun createQrCode(data: String, w: Int, h: Int): Bitmap? =
        if (useSunmiBackend || useUsbBackend) null
        else runCatching { requireService().createQRCode(data, w, h) }
            .onFailure { Log.w(TAG, "createQRCode failed: ${it.message}") }
            .getOrNull()

    /** 直接打印一张 Bitmap（不带 fallback） */
    fun printBitmap(bitmap: Bitmap) {
        // The USB result is discarded, so a failed send is silent here.
        if (useUsbBackend) {
            printReceiptBitmap(bitmap)
            return
        }
        if (useSunmiBackend) {
            requireSunmi().printBitmap(bitmap, null)
            return
        }
        requireService().printBitmap(bitmap)
    }

    /** 打印空行走纸；USB 通道不处理 */
    fun feed(lines: Int = 3) {
        // The return inside this inline lambda leaves feed() itself. Failures are only logged, and
        // on ZKC lines=3 prints "\n\n\n".
        runCatching {
            if (useUsbBackend) return
            if (useSunmiBackend) {
                requireSunmi().lineWrap(lines, null)
                return
            }
            requireService().printUnicodeText("\n".repeat(lines))
        }.onFailure { Log.w(TAG, "feed: ${it.message}") }
    }

    /**
     * The Sunmi counterpart of requireService, throwing IllegalStateException while unbound.
     */
    private fun requireSunmi(): SunmiPrinterService =
        sunmiService ?: error("SUNMI 打印服务未绑定(service=null)")

    /**
     * Logs "" for a null model and "unknown" if the call throws.
     */
    private fun safeSunmiModel(service: SunmiPrinterService): String =
        runCatching { service.printerModal ?: "" }.getOrDefault("unknown")
}
