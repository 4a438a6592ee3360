/*
 * Gets scan codes from two sources and delivers both to one listener. The hardware scan head is
 * reached through the ZKC service handle owned by the printer, and the callback is registered
 * lazily, once per service instance. The camera fallback launches the generic scan intent, and its
 * result arrives only if the host forwards onActivityResult. Codes that arrive before setOnScan is
 * called are dropped, and release undoes the registration so a later startScan registers again.
 */
package com.pelnoza.poshost

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.smartdevice.aidl.ICallBack
import com.smartdevice.aidl.IZKCService

/**
 * 扫码：优先走 ZKC 服务的硬件扫描头（经 [ZkcPrinter.serviceHandle]），
 * 没有硬件时可用通用扫码 intent 调起相机扫码，结果经 [onActivityResult] 交回。
 * 扫到的码交给 [setOnScan] 的 listener；真机上它在 binder 线程被调用。
 */
class ZkcScanner(private val activity: Activity, private val printer: ZkcPrinter) {

    companion object {
        private const val TAG = "ZkcScanner"
        /**
         * The same flag is used to register and to unregister, so both calls name the same
         * callback.
         */
        private const val CALLBACK_FLAG = "scanbridge"
        private const val ACTION_CAMERA_SCAN = "com.google.zxing.client.android.SCAN"
        private const val EXTRA_SCAN_RESULT = "SCAN_RESULT"
        /**
         * This request code is how onActivityResult tells the camera result apart from the
         * activity's other results.
         */
        private const val REQUEST_CAMERA_SCAN = 0x5CA
    }

    /**
     * Volatile because the hardware callback reads this on a binder thread while setOnScan writes
     * it from the host.
     */
    @Volatile private var onScan: ((String) -> Unit)? = null
    /** The service the callback is registered with, so it is registered once per binding. */
    @Volatile private var registeredOn: IZKCService? = null

    // 服务把扫到的码作为字节交回
    private val callback = object : ICallBack.Stub() {
        override fun onReturnValue(buffer: ByteArray?, size: Int) {
            // The first size bytes are decoded as UTF-8 and trimmed, so "ABC123\r\n" becomes
            // "ABC123". A null buffer or an all-whitespace code is ignored.
            val code = String(buffer ?: return, 0, size, Charsets.UTF_8).trim()
            if (code.isNotEmpty()) onScan?.invoke(code)
        }
    }

    fun setOnScan(listener: (String) -> Unit) {
        onScan = listener
    }

    /** 打开硬件扫描并触发一次扫描；服务未绑定或调用失败返回 false */
    fun startScan(): Boolean {
        val svc = printer.serviceHandle() ?: return false
        return runCatching {
            // Identity comparison: a new service instance after a rebind is registered again, and
            // the same instance is not registered twice.
            if (registeredOn !== svc) {
                svc.registerCallBack(CALLBACK_FLAG, callback)
                registeredOn = svc
            }
            // If registration throws, registeredOn stays unset and the call returns false, so the
            // next startScan tries to register again.
            svc.startScan()
            true
        }.onFailure { Log.w(TAG, "startScan failed: ${it.message}") }.getOrDefault(false)
    }

    fun stopScan() {
        runCatching { printer.serviceHandle()?.stopScan() }
            .onFailure { Log.w(TAG, "stopScan failed: ${it.message}") }
    }

    /** 调起通用扫码 intent；没有能处理它的 activity 时返回 false */
    fun startCameraFallback(): Boolean {
        val intent = Intent(ACTION_CAMERA_SCAN)
        // When no installed app handles the intent, nothing is launched.
        if (intent.resolveActivity(activity.packageManager) == null) return false
        activity.startActivityForResult(intent, REQUEST_CAMERA_SCAN)
        return true
    }

    /** 宿主在 Activity.onActivityResult 中转交；返回是否为相机扫码的请求 */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CAMERA_SCAN) return false
        if (resultCode == Activity.RESULT_OK) {
            // A cancelled or empty result delivers nothing, but the method still returns true
            // because the request code was this scanner's.
            data?.getStringExtra(EXTRA_SCAN_RESULT)?.let { code -> onScan?.invoke(code) }
        }
        return true
    }

    /** 注销扫描回调；宿主在 onDestroy 中调用 */
    fun release() {
        runCatching { registeredOn?.unregisterCallBack(CALLBACK_FLAG, callback) }
            .onFailure { Log.w(TAG, "unregisterCallBack failed: ${it.message}") }
        // Cleared even when unregistering fails, so the next startScan registers anew.
        registeredOn = null
    }
}
