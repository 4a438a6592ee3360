/*
 * Connects the point-of-sale web UI running in a WebView to native printers, the scanner, app
 * updates, LAN pairing, diagnostics and the local core runtime. Commands arrive through invoke,
 * which parses the JSON envelope, picks a handler by command name and returns an acknowledgement
 * at once. Each real result is sent back later by resolve, which posts a script that calls
 * window.__posHostResolve with the request id on the main thread. Slow work such as network calls,
 * rendering, printing and update staging runs on fresh threads. Scan requests wait in a shared
 * pending-id list that dispatchScan, a camera fallback and a timeout all check under one lock.
 * Physical prints go through PhysicalPrintLedger so a repeated printJobKey is suppressed or
 * flagged instead of printing twice, while dryRun keeps printing to preview bitmaps only.
 */
package com.pelnoza.poshost

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.AppUpdateState
import com.pelnoza.poshost.update.InstallLaunchResult
import com.pelnoza.poshost.update.UpdateEntry
import com.pelnoza.poshost.update.UpdateFailure
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
  * pos-ui（WebView 内）↔ 本原生层 的桥(shim 注入)。pos-ui 通过 3 个门面调用原生:
  *   DamoAndroidBridge.invoke(command, envelope)
  *   NativePrinter.printReceipt / printQr / printQueueTicket / discover / bind / test
  *   NativeScanner.startScan() (返回 Promise<string>) / stopScan() / onScan(cb)
  *
  * 命令结果由原生 evaluate JS 经 __posHostResolve 回填;
  * 原生主动事件(scan.ok)经 __posHostOnScan 派发全局 CustomEvent 'nativescan'。
 */
class PosBridge(
    private val webView: WebView,
    private val printer: ZkcPrinter,
    private val labelPrinter: BluetoothSppLabelPrinter,
    private val renderer: ReceiptRenderer,
    private val scanner: ZkcScanner,
    private val updateManager: AppUpdateManager,
    private val archiveInspector: AndroidArchiveInspector,
    private val apkInstaller: ApkInstaller,
    private val terminalRole: String,
    private val installedVersionCode: Long,
    private val installedVersionName: String,
    private val lanBaseUrl: String,
    private val localCoreRuntime: LocalCoreRuntime?,
) {
    /**
     * Main-looper handler. Script evaluation, preview callbacks, the installer launch, keyboard
     * requests and the scan timers are posted here because invoke and the worker threads run off
     * the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // 预览 sink:最近一次渲染的位图及预览回调
    @Volatile var lastRendered: Bitmap? = null
    /**
     * Called on the main thread with each rendered bitmap; when it is null the preview is dropped,
     * but lastRendered still holds the bitmap because the worker thread writes it directly.
     */
    var onPreview: ((Bitmap) -> Unit)? = null
    /**
     * Private preferences file that stores the LAN pairing registry as one serialized string;
     * lazy, so the context is only read on first pairing use.
     */
    private val pairingPrefs by lazy {
        webView.context.getSharedPreferences("pelnoza_lan_pairing", Context.MODE_PRIVATE)
    }
    /**
     * The registry persists through these preferences: load yields an empty string when nothing
     * has been saved yet, and save uses apply, which writes to disk asynchronously.
     */
    private val pairingRegistry by lazy {
        LanPairingRegistry(
            load = { pairingPrefs.getString("registry", "") ?: "" },
            save = { pairingPrefs.edit().putString("registry", it).apply() },
        )
    }
    /**
     * Holds the bound label printer profile; read by the label print, route, calibration and
     * status paths, and written by binding, unbinding and USB auto-detection.
     */
    private val printerProfiles by lazy { LocalPrinterProfileStore(webView.context) }
    /**
     * Records per print job whether a physical print was started, sent, failed safely or left
     * uncertain; both paper-producing paths consult it before sending anything.
     */
    private val physicalPrintLedger by lazy { PhysicalPrintLedger(webView.context) }

    // 干跑开关,默认 ON:只渲染预览,不发纸。
    @Volatile var dryRun: Boolean = true
    // 待配对的扫码请求 id(与 Promise resolve 配对)
    private val pendingScanIds = ArrayList<String>()

    /**
     * Registered at construction, so every code the scanner reports goes through dispatchScan,
     * whether or not a page request is waiting for it.
     */
    init {
        scanner.setOnScan { code -> dispatchScan(code) }
    }

    /** 由 shim 的每个命令调用。fire-and-forget:结果经 evaluateJavascript 回传。 */
    @JavascriptInterface
    fun invoke(command: String, payloadJson: String, requestId: String): String {
        // Called by the WebView on its JavaScript bridge thread, not the UI thread; handlers that
        // finish synchronously run on this thread, and the slow ones start their own.
        Log.i(TAG, "invoke command=$command reqId=$requestId payloadBytes=${payloadJson.length}")
        // Blank or malformed JSON becomes an empty object instead of failing, so a handler then
        // sees missing fields and reports its own validation error; for example, printQr answers
        // print.qrEmpty.
        val raw = runCatching { if (payloadJson.isBlank()) JSONObject() else JSONObject(payloadJson) }
            .getOrDefault(JSONObject())
        // 取内层 payload(若存在),否则用整个对象。
        val payload = raw.optJSONObject("payload") ?: raw
        // The shim wraps arguments as version, command, timeoutMs and payload, so the inner
        // payload is unwrapped; a caller that sends a bare object still works. Only exceptions
        // thrown synchronously on this thread reach the catch below.
        try {
            // Dispatch by exact command name; scanCode and startScan share one handler, unknown
            // names answer UNKNOWN_COMMAND, and openCashDrawer answers a success envelope that
            // carries a PERMISSION_DENIED errorCode.
            when (command) {
                "getCapabilityManifest" -> resolve(requestId, capabilityManifest())
                "scanCode", "startScan" -> handleScan(requestId)
                "stopScan" -> { scanner.stopScan(); resolve(requestId, ok("scanner.stopped")) }
                "printReceipt" -> handlePrint(requestId, payload)
                "printCupLabel" -> handlePrintCupLabel(requestId, payload)
                "printQr" -> handlePrintQr(requestId, payload)
                "printTableQr" -> handlePrintTableQr(requestId, payload)
                "printQueueTicket" -> handlePrintQueueTicket(requestId, payload)
                "discoverPrinters" -> handleDiscoverPrinters(requestId)
                "listPrinterRoutes" -> handleListPrinterRoutes(requestId)
                "bindPrinter" -> handleBindPrinter(requestId, payload)
                "testPrinter" -> handleTestPrinter(requestId, payload)
                "calibrateLabelPrinter" -> handleCalibrateLabelPrinter(requestId)
                "unbindPrinter" -> handleUnbindPrinter(requestId, payload)
                "getAppUpdateStatus" -> resolve(requestId, updateResult(updateManager.state))
                "checkAppUpdate" -> handleCheckAppUpdate(requestId)
                "downloadAppUpdate" -> handleDownloadAppUpdate(requestId)
                "installAppUpdate" -> handleInstallAppUpdate(requestId)
                "exportDiagnostics" -> handleExportDiagnostics(requestId, payload)
                "openCashDrawer" -> resolve(requestId, ok("cashdrawer.notSupported").put("errorCode", "PERMISSION_DENIED"))
                "getLocalStatus" -> resolve(requestId, localStatus())
                "showKeyboard" -> handleShowKeyboard(requestId)
                "syncNow" -> handleSyncNow(requestId)
                "startLanPairing" -> handleStartLanPairing(requestId, payload)
                "listLanPeers" -> handleListLanPeers(requestId)
                "configureLanPeer" -> handleConfigureLanPeer(requestId, payload)
                else -> resolve(requestId, fail("UNKNOWN_COMMAND", "bridge.unknownCommand"))
            }
        } catch (e: Throwable) {
            // A handler that throws before it resolves gets a single UNKNOWN_ERROR result; if it
            // had already resolved, the page drops this second answer because the shim deletes a
            // request id after its first result.
            Log.e(TAG, "invoke $command failed", e)
            resolve(requestId, fail("UNKNOWN_ERROR", "bridge.error", e.message))
        }
        // The return value only acknowledges receipt; the shim never reads it and waits for
        // __posHostResolve instead.
        return ok("bridge.accepted").toString()
    }

    /** checkAppUpdate:联网取清单并按本终端角色+versionCode 判定。 */
    private fun handleCheckAppUpdate(requestId: String) {
        // The manifest is fetched on a fresh thread so the network call does not hold the bridge
        // thread; whatever state comes back, Failed included, is flattened by updateResult.
        Thread {
            resolve(requestId, updateResult(updateManager.fetchAndCheck(UPDATE_MANIFEST_URL, terminalRole, installedVersionCode)))
        }.start()
    }

    /** 仅下载+完整性校验 APK,绝不触发安装。 */
    private fun handleDownloadAppUpdate(requestId: String) {
        // The state is read once here, and staging uses this entry even if the manager's state
        // changes before the thread runs; calling download before a successful check answers
        // UPDATE_NOT_AVAILABLE.
        val available = updateManager.state as? AppUpdateState.Available
        if (available == null) {
            resolve(requestId, fail("UPDATE_NOT_AVAILABLE", "update.notAvailable"))
            return
        }
        Thread {
            // 安装者二次核签:比对当前已安装签名。
            val result = try {
                // Passes the installed app's signer digest to stage for comparison. Any exception,
                // whether it comes from reading that digest or from staging, is reported as a
                // SIGNER_MISMATCH failure with the exception message as detail.
                updateManager.stage(available.entry, archiveInspector.installedSignerSha256())
            } catch (e: Exception) {
                AppUpdateState.Failed(UpdateFailure.SIGNER_MISMATCH, e.message ?: "")
            }
            resolve(requestId, updateResult(result))
        }.start()
    }

    /** installAppUpdate:校验通过则拉起系统安装器(见 ApkInstaller 收口)。 */
    private fun handleInstallAppUpdate(requestId: String) {
        // The installer launch runs on the main thread. Each outcome re-reads updateManager.state,
        // so the reported payload reflects the state after launch; Rejected maps to a non-envelope
        // UPDATE_NOT_VERIFIED failure.
        main.post {
            when (apkInstaller.launch(updateManager.state)) {
                InstallLaunchResult.InstallerLaunched ->
                    resolve(requestId, updateResult(updateManager.state).put("installState", "installer_launched"))
                InstallLaunchResult.PermissionRequired ->
                    resolve(requestId, updateResult(updateManager.state).put("installState", "permission_required"))
                InstallLaunchResult.Rejected ->
                    resolve(requestId, fail("UPDATE_NOT_VERIFIED", "update.notVerified"))
            }
        }
    }

    private fun handleExportDiagnostics(requestId: String, payload: JSONObject) {
        // The export runs off the bridge thread. Scene and locale are passed only when non-blank,
        // and printer.status is read under runCatching, so a failing status read leaves it null
        // instead of aborting the export.
        Thread {
            runCatching {
                val context = webView.context
                // getExternalFilesDir returns null when external storage is unavailable, and in
                // that case a diagnostics folder under the cache directory is used.
                val outputDir = context.getExternalFilesDir("diagnostics")
                    ?: File(context.cacheDir, "diagnostics")
                val export = DiagnosticsExporter().export(
                    outputDir = outputDir,
                    appRole = terminalRole,
                    versionCode = installedVersionCode,
                    versionName = installedVersionName,
                    lanBaseUrl = lanBaseUrl,
                    printerBound = printer.isBound,
                    printerStatus = runCatching { printer.status }.getOrNull(),
                    includeDeviceIdentity = true,
                    currentScene = payload.optString("scene").takeIf { it.isNotBlank() },
                    localeTag = payload.optString("locale").takeIf { it.isNotBlank() },
                )
                // On success the payload carries the written file's absolute path and its size;
                // any exception in the block becomes DIAGNOSTICS_EXPORT_FAILED with its message.
                ok("diagnostics.exported").put(
                    "payload",
                    JSONObject().put("path", export.file.absolutePath).put("size", export.size),
                )
            }.onSuccess { resolve(requestId, it) }
                .onFailure {
                    Log.e(TAG, "diagnostics export failed", it)
                    resolve(requestId, fail("DIAGNOSTICS_EXPORT_FAILED", "diagnostics.exportFailed", it.message))
                }
        }.start()
    }

    private fun handleStartLanPairing(requestId: String, payload: JSONObject) {
        Thread {
            // Address lookup fails in two ways: a thrown error maps to LAN_PAIRING_FAILED, and a
            // null result, meaning no usable IPv4 address, maps to LAN_ADDRESS_UNAVAILABLE.
            val host = runCatching { currentLanIpv4() }.getOrElse {
                resolve(requestId, fail("LAN_PAIRING_FAILED", "lan.pairingInvalid", it.message))
                return@Thread
            } ?: run {
                resolve(requestId, fail("LAN_ADDRESS_UNAVAILABLE", "lan.addressUnavailable"))
                return@Thread
            }
            val port = runCatching { URL(lanBaseUrl).port }.getOrDefault(ConfigStore.DEFAULT_LAN_PORT).takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT
            runCatching {
                val pin = payload.optString("pin")
                val token = payload.optString("token")
                // The local registry session starts first, and then the same pin, token, host and
                // port are POSTed to the LAN service. If the POST throws, the page gets
                // LAN_PAIRING_FAILED even though startSession has already run.
                pairingRegistry.startSession(pin, token, host, port).also {
                    postLanJson("/lan/pairing/session", JSONObject().put("pin", pin).put("token", token).put("host", host).put("port", port))
                }
            }.onSuccess {
                // The payload is the value returned by startSession, not the server's response
                // body.
                resolve(requestId, ok("lan.pairingStarted").put("payload", it))
            }.onFailure {
                resolve(requestId, fail("LAN_PAIRING_FAILED", "lan.pairingInvalid", it.message))
            }
        }.start()
    }

    private fun handleConfigureLanPeer(requestId: String, payload: JSONObject) {
        Thread {
            runCatching {
                val peerId = payload.optString("peerId")
                // When the page sends no status, the peer is marked approved.
                val status = payload.optString("status", "approved")
                // peerId is URL-encoded so characters such as a slash or a space stay inside one
                // path segment; a missing peerId becomes an empty segment.
                val encodedPeerId = URLEncoder.encode(peerId, "UTF-8")
                // The registry is updated from the server's reply only after the POST succeeds,
                // and that same reply is returned as the payload.
                postLanJson(
                    "/lan/pairing/peers/$encodedPeerId",
                    JSONObject().put("status", status),
                ).also { pairingRegistry.configure(it) }
            }.onSuccess {
                resolve(requestId, ok("lan.peerConfigured").put("payload", it))
            }.onFailure {
                resolve(requestId, fail("LAN_PEER_CONFIG_FAILED", "lan.peerInvalid", it.message))
            }
        }.start()
    }

    private fun handleListLanPeers(requestId: String) {
        Thread {
            runCatching {
                // The registry is read before the network call. If the server request or the merge
                // fails, the page still gets a success with the cached registry list under
                // lan.peersCached, so callers must check messageKey to tell live data from cached
                // data.
                val registryPeers = pairingRegistry.list()
                val serverPeers = getLanJson("/lan/pairing/peers")
                mergeLanPeerLists(registryPeers, serverPeers)
            }.onSuccess {
                resolve(requestId, ok("lan.peersReady").put("payload", it))
            }.onFailure { error ->
                Log.w(TAG, "LAN peer list fallback: ${error.message}")
                resolve(requestId, ok("lan.peersCached").put("payload", pairingRegistry.list()))
            }
        }.start()
    }

    private fun getLanJson(path: String): JSONObject = requestLanJson("GET", path, null)

    private fun postLanJson(path: String, body: JSONObject): JSONObject = requestLanJson("POST", path, body)

    /**
     * Blocking HTTP helper that must run off the main thread. A non-2xx status throws
     * IllegalStateException with the status code as its message, and the callers' runCatching
     * turns that into their own failure result.
     */
    private fun requestLanJson(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(lanBaseUrl.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // The 2.5 s connect and read timeouts keep an unreachable LAN service from holding a
            // worker thread for long.
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The request body is written as UTF-8 JSON; doOutput must be set before
                // outputStream is opened, or the stream cannot be written.
                connection.outputStream.use { stream ->
                    body.toString().toByteArray(Charsets.UTF_8).let(stream::write)
                }
            }
            // Reading responseCode completes the exchange. The error body may be null, and the
            // safe calls below turn that into an empty string.
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The body is read before the status check, so an error response is drained even
            // though its content is discarded.
            if (responseCode !in 200..299) {
                throw IllegalStateException("$responseCode")
            }
            // A 2xx body that is not a JSON object, including an empty one, throws JSONException
            // here.
            return JSONObject(responseBody)
        } finally {
            // disconnect runs on every path, including the throw for a non-2xx status.
            connection.disconnect()
        }
    }

    /** 把 AppUpdateState 拍平成 shim/UI 可读 JSON。 */
    private fun updateResult(state: AppUpdateState): JSONObject {
        // Installed version fields go into every state; channel is waiter only for that role and
        // cashier for any other role value.
        val core = JSONObject()
            .put("installedVersionCode", installedVersionCode)
            .put("installedVersionName", installedVersionName)
            .put("channel", if (terminalRole == "waiter") "waiter" else "cashier")
        when (state) {
            AppUpdateState.Idle -> core.put("state", "idle")
            is AppUpdateState.UpToDate -> { core.put("state", "up_to_date"); putEntry(core, state.entry) }
            is AppUpdateState.Available -> { core.put("state", "available"); putEntry(core, state.entry) }
            is AppUpdateState.Downloading -> {
                // A Downloading state adds the byte count so far next to the entry fields.
                core.put("state", "downloading"); core.put("downloadedBytes", state.bytes); putEntry(core, state.entry)
            }
            is AppUpdateState.Verified -> { core.put("state", "verified"); putEntry(core, state.entry) }
            is AppUpdateState.Failed -> {
                core.put("state", "failed")
                // The failure reason is the enum name in lower case; for example, SIGNER_MISMATCH
                // becomes signer_mismatch, and detail carries the manager's message.
                core.put("failure", state.reason.name.lowercase()).put("detail", state.detail)
            }
        }
        // Only Failed yields success false, it is the only state marked retryable, and every
        // state, failures included, carries the full payload.
        val failed = state is AppUpdateState.Failed
        return JSONObject().put("success", !failed)
            .put("messageKey", if (failed) "update.failed" else "update.state")
            .put("retryable", failed)
            .put("payload", core)
    }

    /**
     * Copies the manifest entry's version code and name, size, digest and required flag into the
     * given payload object and returns that same object.
     */
    private fun putEntry(target: JSONObject, entry: UpdateEntry): JSONObject {
        return target
            .put("remoteVersionCode", entry.versionCode)
            .put("remoteVersionName", entry.versionName)
            .put("size", entry.size)
            .put("sha256", entry.sha256)
            .put("required", entry.required)
            .put("notes", JSONObject().put("", entry.notes.th).put("", entry.notes.en).put("", entry.notes.zh))
    }

    private fun handlePrint(requestId: String, payload: JSONObject) {
        // Receipts of kind CUP_LABEL go to the label printer path and every other kind goes to the
        // receipt printer; the raw payload travels along for the ledger key and fingerprint.
        val receipt = ReceiptJson.parse(payload)
        if (receipt.kind == ReceiptRenderer.Kind.CUP_LABEL) {
            renderAndPrintLabel(requestId, receipt, payload)
            return
        }
        renderAndPrint(requestId, receipt, payload)
    }

    private fun handlePrintCupLabel(requestId: String, payload: JSONObject) {
        // The round trip through toString copies the object, so forcing kind to cupLabel does not
        // change the caller's payload; the copy, including kind, is what gets fingerprinted.
        val normalized = JSONObject(payload.toString()).put("kind", "cupLabel")
        val receipt = ReceiptJson.parse(normalized)
        renderAndPrintLabel(requestId, receipt, normalized)
    }

    /**
     * The whole label job runs on one worker thread: profile lookup, availability and USB
     * permission check, render, preview, optional dry-run exit, ledger begin, transmission and
     * ledger outcome. physicalAttempt, jobKey and requestFingerprint live outside runCatching so
     * the failure handler can mark an in-flight job uncertain.
     */
    @Suppress("LongMethod", "NestedBlockDepth")
    private fun renderAndPrintLabel(
        requestId: String,
        receipt: ReceiptRenderer.Receipt,
        payload: JSONObject,
    ) {
        Thread {
            var physicalAttempt = false
            var jobKey: String? = null
            var requestFingerprint = ""
            runCatching {
                // Uses the stored label profile, or binds a detected USB device; with neither, the
                // request fails before anything is rendered.
                val profile = resolveLabelProfile() ?: run {
                    resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError"))
                    return@Thread
                }
                if (!labelPrinter.isAvailable(profile.address)) {
                    // A USB address that speaks TSPL but is not yet usable triggers a permission
                    // request and an immediate retryable USB_PERMISSION_REQUIRED answer. The grant
                    // callback only logs, so the page must send the print again after approval.
                    if (profile.address.startsWith("usb:") && labelPrinter.isTsplAvailable(profile.address)) {
                        labelPrinter.requestAccess(profile.address) { granted ->
                            Log.i(TAG, "Deli USB label permission granted=$granted")
                        }
                        resolve(requestId, fail("USB_PERMISSION_REQUIRED", "printer.labelError")
                            .put("retryable", true)
                            .put("printerRole", "qr_label")
                            .put("action", "approve_usb_permission_then_retry"))
                        return@Thread
                    }
                    resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError"))
                    return@Thread
                }
                // The bitmap size follows the profile's paper size and dpi; for example, the
                // default profile from labelProfileFrom is 40 by 30 mm at 203 dpi.
                val bitmap = renderer.renderCupLabelForStock(
                    receipt,
                    widthMm = profile.paperWidthMm,
                    heightMm = profile.paperHeightMm,
                    dpi = profile.dpi,
                )
                // The preview is published before the dry-run check, so it appears in both modes;
                // the callback runs later on the main thread.
                lastRendered = bitmap
                main.post { onPreview?.invoke(bitmap) }
                val result = ok("print.labelOk")
                    .put("", dryRun)
                    .put("printerRole", "qr_label")
                    .put("printerId", profile.printerId)
                    .put("printerModel", profile.model)
                    .put("transport", profile.transport)
                    .put("protocol", "")
                    .put("paperWidthMm", profile.paperWidthMm)
                    .put("paperHeightMm", profile.paperHeightMm)
                    .put("dpi", profile.dpi)
                // A dry run stops here with printed false and zero bytes and never touches the
                // ledger, so a later real print with the same key is not suppressed.
                if (dryRun) {
                    result.put("printed", false).put("bytes", 0)
                    return@runCatching result
                }
                // A blank or missing printJobKey becomes null. The fingerprint covers the whole
                // payload, so the ledger can tell a retry of the same job from a different job
                // that reuses its key.
                jobKey = payload.optString("printJobKey").trim().takeIf { it.isNotEmpty() }
                requestFingerprint = PhysicalPrintLedger.fingerprint(payload)
                // AlreadySent answers a successful duplicateSuppressed result without printing,
                // PayloadConflict and Blocked answer non-retryable failures, Started arms
                // physicalAttempt, and Untracked prints without recording anything.
                when (val begin = physicalPrintLedger.begin(jobKey, requestFingerprint)) {
                    PhysicalPrintLedger.BeginResult.AlreadySent -> {
                        resolve(requestId, duplicateSuppressed(jobKey))
                        return@Thread
                    }
                    PhysicalPrintLedger.BeginResult.PayloadConflict -> {
                        resolve(requestId, printPayloadConflict(jobKey))
                        return@Thread
                    }
                    is PhysicalPrintLedger.BeginResult.Blocked -> {
                        resolve(requestId, uncertainPrint(jobKey, begin.state))
                        return@Thread
                    }
                    PhysicalPrintLedger.BeginResult.Started ->
                        physicalAttempt = true
                    PhysicalPrintLedger.BeginResult.Untracked -> Unit
                }
                // Whether to calibrate before this print is decided per call by LabelPrintPolicy;
                // the transmission reports bytes, chunks, drain wait and the masked address.
                val transmission = labelPrinter.print(
                    bitmap = bitmap,
                    widthMm = profile.paperWidthMm,
                    heightMm = profile.paperHeightMm,
                    dpi = profile.dpi,
                    preferredAddress = profile.address,
                    calibrateBeforePrint = LabelPrintPolicy.shouldAutoCalibrateForOrderPrint(),
                )
                // When nothing was confirmed as sent, a USB job with zero chunks is recorded as a
                // safe failure and reported retryable. Any other case, including Bluetooth and
                // partial USB sends, is recorded as uncertain and reported not retryable, because
                // paper may already have come out.
                if (!transmission.sentToPrinter) {
                    if (profile.address.startsWith("usb:") && transmission.chunks == 0) {
                        physicalPrintLedger.markSafeFailure(jobKey, requestFingerprint)
                    } else {
                        physicalPrintLedger.markUncertain(jobKey, requestFingerprint)
                    }
                    // Disarmed once an outcome is recorded, so the failure handler cannot
                    // overwrite it with uncertain.
                    physicalAttempt = false
                    resolve(
                        requestId,
                        fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError", transmission.error)
                            .put("retryable", profile.address.startsWith("usb:") && transmission.chunks == 0)
                            .put("printJobKey", jobKey),
                    )
                    return@Thread
                }
                // Sent is recorded before the answer. printed stays false because delivery to the
                // printer does not prove that paper came out, which is why
                // paperConfirmationRequired is set.
                physicalPrintLedger.markSent(jobKey, requestFingerprint)
                physicalAttempt = false
                result.put("messageKey", "print.labelSentAwaitingPaper")
                    .put("printed", false)
                    .put("sentToPrinter", true)
                    .put("paperConfirmationRequired", true)
                    .put("bytes", transmission.bytes)
                    .put("chunks", transmission.chunks)
                    .put("drainWaitMs", transmission.drainWaitMs)
                    .put("calibrationPerformed", transmission.calibrationPerformed)
                    .put("maskedAddress", transmission.maskedAddress)
                    .put("printJobKey", jobKey)
            }.onSuccess {
                resolve(requestId, it)
            }.onFailure {
                // Only an exception thrown after the ledger returned Started marks the job
                // uncertain; the inner runCatching keeps a ledger error from hiding the original
                // failure.
                if (physicalAttempt) runCatching { physicalPrintLedger.markUncertain(jobKey, requestFingerprint) }
                Log.e(TAG, "renderAndPrintLabel failed", it)
                resolve(requestId, fail("LABEL_PRINTER_UNAVAILABLE", "printer.labelError", it.message))
            }
        }.start()
    }

    /**
     * The stored profile wins. Otherwise a detected USB device is turned into a profile and
     * persisted, so this lookup binds as a side effect and later calls take the first branch; it
     * returns null when detection or profile creation yields nothing.
     */
    private fun resolveLabelProfile(): LocalPrinterProfileStore.Profile? {
        printerProfiles.loadLabel()?.let { return it }
        val deviceName = labelPrinter.detectedDeliUsb() ?: return null
        val discovered = LocalPrinterProfileStore.Profile.forDetectedDeliUsb(deviceName) ?: return null
        printerProfiles.bindLabel(discovered)
        Log.i(TAG, "Auto-bound Deli USB cup-label printer address=${discovered.address}")
        return discovered
    }

    private fun handleDiscoverPrinters(requestId: String) {
        // Lists the devices the label printer helper reports; the bonded field is filled from
        // permissionGranted, and fold collects the objects into one JSONArray.
        val devices = labelPrinter.bondedDevices().map {
            JSONObject()
                .put("name", it.name)
                .put("address", it.address)
                .put("transport", it.transport)
                .put("bonded", it.permissionGranted)
                .put("supportedProtocols", JSONArray().apply {
                    if (BluetoothSppLabelPrinter.isTsplCandidate(it.name)) put("")
                })
        }.fold(JSONArray()) { array, device -> array.put(device) }
        resolve(requestId, ok("printer.discoveryOk").put("payload", JSONObject().put("devices", devices)))
    }

    private fun handleListPrinterRoutes(requestId: String) {
        val routes = JSONArray()
        // The receipt route is always listed first, with a fixed 80 mm width; available mirrors
        // printer.isBound, and model and USB ids are added only when present.
        val receiptRoute = printer.receiptRoute
        routes.put(JSONObject()
            .put("name", receiptRoute.name)
            .put("deviceCategory", "receipt_printer")
            .put("role", "receipt")
            .put("transport", receiptRoute.transport)
            .put("protocol", receiptRoute.protocol)
            .put("paperWidthMm", 80)
            .put("available", printer.isBound)
            .apply {
                receiptRoute.model?.let { put("model", it) }
                // USB vendor and product ids are converted to plain ints for JSON.
                receiptRoute.vendorId?.let { put("usbVendorId", it.toInt()) }
                receiptRoute.productId?.let { put("usbProductId", it.toInt()) }
            })
        // The label route appears only when a profile is stored. Unlike resolveLabelProfile this
        // never auto-binds, and the raw address is replaced by a masked hint.
        printerProfiles.loadLabel()?.let {
            routes.put(removeSensitiveAddress(it.toJson())
                .put("deviceCategory", "label_printer")
                .put("available", labelPrinter.isAvailable(it.address)))
        }
        resolve(requestId, ok("printer.routesOk").put("payload", JSONObject().put("routes", routes)))
    }

    private fun removeSensitiveAddress(json: JSONObject): JSONObject {
        val address = json.optString("address")
        json.remove("address")
        // Keeps only the last five characters of the address; for example, AA:BB:CC:DD:EE:FF
        // becomes EE:FF, and an address shorter than five characters is hidden completely.
        val hint = if (address.length >= 5) "${address.takeLast(5)}" else "••••"
        return json.put("maskedAddress", hint)
    }

    private fun handleBindPrinter(requestId: String, payload: JSONObject) {
        runCatching {
            // getString throws when address is missing, which ends in the bindingInvalid failure;
            // a non-TSPL address is refused with printer.notBonded before any profile is built.
            val address = payload.getString("address")
            if (!labelPrinter.isTsplAvailable(address)) {
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBonded"))
                return
            }
            val profile = labelProfileFrom(payload, address)
            // An address that is already usable is bound and answered at once. Otherwise USB or
            // device access is requested, and the answer is sent from the callback, so this
            // request stays open until the user responds.
            if (labelPrinter.isAvailable(address)) {
                printerProfiles.bindLabel(profile)
                resolve(
                    requestId,
                    ok("printer.bound").put(
                        "payload",
                        JSONObject().put("profile", removeSensitiveAddress(profile.toJson())),
                    ),
                )
            } else labelPrinter.requestAccess(address) { granted ->
                val result = if (granted) {
                    // The profile is stored only when access is granted; a refusal answers
                    // USB_PERMISSION_REQUIRED and leaves any earlier binding in place.
                    printerProfiles.bindLabel(profile)
                    ok("printer.bound").put(
                        "payload",
                        JSONObject().put("profile", removeSensitiveAddress(profile.toJson())),
                    )
                } else {
                    fail("USB_PERMISSION_REQUIRED", "printer.permissionRequired")
                }
                resolve(requestId, result)
            }
        }.onFailure {
            resolve(requestId, fail("", "printer.bindingInvalid", it.message))
        }
    }

    /**
     * Builds a profile from page fields with defaults and clamps the sizes: width 20 to 108 mm,
     * height 15 to 150 mm, dpi 180 to 600; for example, paperWidthMm 120 becomes 108 and dpi 100
     * becomes 180. A missing or non-positive printerId becomes null, and transport defaults to usb
     * for usb: addresses, otherwise bluetooth_spp.
     */
    private fun labelProfileFrom(
        payload: JSONObject,
        address: String,
    ) = LocalPrinterProfileStore.Profile(
        printerId = payload.optLong("printerId").takeIf { it > 0 },
        name = payload.optString("name", "Deli label printer"),
        model = payload.optString("model", ""),
        role = payload.optString("role", "qr_label"),
        transport = payload.optString(
            "transport",
            if (address.startsWith("usb:")) "usb" else "bluetooth_spp",
        ),
        protocol = payload.optString("protocol", ""),
        address = address,
        paperWidthMm = payload.optInt("paperWidthMm", 40).coerceIn(20, 108),
        paperHeightMm = payload.optInt("paperHeightMm", 30).coerceIn(15, 150),
        dpi = payload.optInt("dpi", 203).coerceIn(180, 600),
    )

    private fun handleTestPrinter(requestId: String, payload: JSONObject) {
        val role = payload.optString("role", "receipt")
        // For qr_label, a fixed TEST cup label goes through the normal label path, which prints
        // real paper when dryRun is off.
        if (role == "qr_label") {
            handlePrintCupLabel(requestId, JSONObject()
                .put("kind", "cupLabel")
                .put("orderNo", "TEST")
                .put("productName", "")
                .put("spec", "Sugar 50% · Ice normal")
                .put("", ""))
            return
        }
        // Any other role only reports receipt printer availability, with printed false and nothing
        // rendered.
        resolve(requestId, ok("printer.testReady").put("role", "receipt").put("available", printer.isBound).put("printed", false))
    }

    private fun handleCalibrateLabelPrinter(requestId: String) {
        Thread {
            runCatching {
                // Uses only the stored profile, with no auto-detection, so an unbound printer
                // answers LABEL_PRINTER_UNBOUND; calibration never touches the print ledger.
                val profile = printerProfiles.loadLabel() ?: run {
                    resolve(requestId, fail("LABEL_PRINTER_UNBOUND", "printer.labelError"))
                    return@Thread
                }
                val transmission = labelPrinter.calibrate(
                    widthMm = profile.paperWidthMm,
                    heightMm = profile.paperHeightMm,
                    dpi = profile.dpi,
                    preferredAddress = profile.address,
                )
                if (!transmission.sentToPrinter) {
                    resolve(requestId, fail("LABEL_CALIBRATION_FAILED", "printer.labelError", transmission.error))
                    // Exits after the failure answer so the calibrated success below is not sent
                    // as well.
                    return@runCatching
                }
                resolve(requestId, ok("printer.calibrated")
                    .put("printerRole", "qr_label")
                    .put("paperWidthMm", profile.paperWidthMm)
                    .put("paperHeightMm", profile.paperHeightMm)
                    .put("dpi", profile.dpi)
                    .put("bytes", transmission.bytes)
                    .put("chunks", transmission.chunks)
                    .put("calibrationPerformed", transmission.calibrationPerformed)
                    .put("maskedAddress", transmission.maskedAddress))
            }.onFailure {
                resolve(requestId, fail("LABEL_CALIBRATION_FAILED", "printer.labelError", it.message))
            }
        }.start()
    }

    private fun handleUnbindPrinter(requestId: String, payload: JSONObject) {
        // Only the label binding can be removed; the receipt role, a missing role and any other
        // value are refused with printer.roleProtected.
        if (payload.optString("role") != "qr_label") {
            resolve(requestId, fail("", "printer.roleProtected"))
            return
        }
        printerProfiles.unbindLabel()
        resolve(requestId, ok("printer.unbound"))
    }

    private fun handlePrintQr(requestId: String, payload: JSONObject) {
        // The QR text is required, and an empty value fails with print.qrEmpty. No payload is
        // passed to renderAndPrint, so these jobs carry no printJobKey and an empty fingerprint.
        val data = payload.optString("data", payload.optString("", ""))
        if (data.isEmpty()) { resolve(requestId, fail("", "print.qrEmpty")); return }
        val label = payload.optString("label", "").ifEmpty { null }
        renderAndPrint(requestId, ReceiptJson.tableQr(data, label))
    }

    private fun handlePrintTableQr(requestId: String, payload: JSONObject) {
        val data = payload.optString("data", payload.optString("", ""))
        if (data.isEmpty()) { resolve(requestId, fail("", "print.qrEmpty")); return }
        // Same as printQr, except that the caption falls back to the table field when label is
        // absent; an empty caption becomes null.
        val label = payload.optString("label", payload.optString("table", "")).ifEmpty { null }
        renderAndPrint(requestId, ReceiptJson.tableQr(data, label))
    }

    private fun handlePrintQueueTicket(requestId: String, payload: JSONObject) {
        val number = payload.optString("number", payload.optString("", ""))
        // The ticket number is required; info and qr are optional, and empty values become null
        // before rendering.
        if (number.isEmpty()) { resolve(requestId, fail("", "print.queueEmpty")); return }
        val info = payload.optString("info", "").ifEmpty { null }
        val qr = payload.optString("", "").ifEmpty { null }
        renderAndPrint(requestId, ReceiptJson.queueTicket(number, info, qr))
    }

    /** 渲染→(可选干跑)→发纸。异步:线程渲染,UI 线程派发预览、后台线程发纸。 */
    private fun renderAndPrint(
        requestId: String,
        receipt: ReceiptRenderer.Receipt,
        payload: JSONObject? = null,
    ) {
        // Same outline as the label path, but for the receipt printer. It renders and previews on
        // this thread; only when dryRun is off does it check binding and availability, consult the
        // ledger, send, feed and record the outcome.
        Thread {
            var physicalAttempt = false
            var jobKey: String? = null
            var requestFingerprint = ""
            runCatching {
            val bitmap = renderer.render(receipt)
            lastRendered = bitmap
            main.post { onPreview?.invoke(bitmap) }
            // The result reports the rendered bitmap's pixel width and height in both modes.
            val result = ok("print.ok").put("", dryRun).put("width", bitmap.width).put("height", bitmap.height)
            if (dryRun) {
                result.put("printed", false)
                Log.i(TAG, "print dryRun: rendered ${bitmap.width}${bitmap.height}, NOT sending paper")
            } else {
                // 实物发纸(仅 dryRun=false)
                val available = printer.checkAvailable()
                // checkAvailable runs first, but an unbound printer is reported as
                // printer.notBound before unavailability. Both checks come before the ledger, so a
                // missing printer never records a job.
                if (!printer.isBound) {
                    resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.notBound")); return@Thread
                }
                if (!available) {
                    resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.unavailable")); return@Thread
                }
                // Without a payload, as for the QR and queue-ticket commands, jobKey is null and
                // the fingerprint is empty.
                jobKey = payload?.optString("printJobKey")?.trim()?.takeIf { it.isNotEmpty() }
                requestFingerprint = payload?.let { PhysicalPrintLedger.fingerprint(it) }.orEmpty()
                when (val begin = physicalPrintLedger.begin(jobKey, requestFingerprint)) {
                    // Each early branch returns the Unit from resolve, which skips the final
                    // resolve below.
                    PhysicalPrintLedger.BeginResult.AlreadySent ->
                        return@runCatching resolve(requestId, duplicateSuppressed(jobKey))
                    PhysicalPrintLedger.BeginResult.PayloadConflict ->
                        return@runCatching resolve(requestId, printPayloadConflict(jobKey))
                    is PhysicalPrintLedger.BeginResult.Blocked ->
                        return@runCatching resolve(requestId, uncertainPrint(jobKey, begin.state))
                    PhysicalPrintLedger.BeginResult.Started -> physicalAttempt = true
                    PhysicalPrintLedger.BeginResult.Untracked -> Unit
                }
                Log.i(
                    TAG,
                    "printer status before=${printer.status} available=$available kind=${receipt.kind}",
                )
                // The printer is initialised before each bitmap; the detailed send reports whether
                // it was sent, how many chunks went out and any error.
                printer.printerInit()
                val transmission = printer.printReceiptBitmapDetailed(bitmap)
                val printed = transmission.sent
                // The feed runs whether or not the bitmap was sent: 8 lines for table QR and cup
                // label kinds, 4 for all other kinds.
                printer.feed(if (receipt.kind == ReceiptRenderer.Kind.TABLE_QR || receipt.kind == ReceiptRenderer.Kind.CUP_LABEL) 8 else 4)
                Log.i(
                    TAG,
                    "printer status after=${printer.status} printed=$printed kind=${receipt.kind}",
                )
                if (!printed) {
                    // Zero chunks means nothing reached the printer, so the job is a safe,
                    // retryable failure; a partial send is uncertain and not retryable.
                    if (transmission.chunks == 0) {
                        physicalPrintLedger.markSafeFailure(jobKey, requestFingerprint)
                    } else {
                        physicalPrintLedger.markUncertain(jobKey, requestFingerprint)
                    }
                    physicalAttempt = false
                    resolve(
                        requestId,
                        fail("PRINTER_UNAVAILABLE", "printer.error", transmission.error)
                            .put("retryable", transmission.chunks == 0)
                            .put("printJobKey", jobKey),
                    )
                    return@runCatching
                }
                physicalPrintLedger.markSent(jobKey, requestFingerprint)
                physicalAttempt = false
                // Unlike the label path, a sent receipt is reported as printed true, together with
                // the availability read before printing.
                result.put("printed", true).put("printerAvailable", available).put("printJobKey", jobKey)
            }
            resolve(requestId, result)
            }.onFailure {
                // Marks uncertain only if the ledger had started this job and no outcome was
                // recorded yet.
                if (physicalAttempt) runCatching { physicalPrintLedger.markUncertain(jobKey, requestFingerprint) }
                Log.e(TAG, "renderAndPrint failed", it)
                resolve(requestId, fail("PRINTER_UNAVAILABLE", "printer.error", it.message))
            }
        }.start()
    }

    private fun handleScan(requestId: String) {
        // Adds the request to the shared pending list under its lock; the resulting count is only
        // used for logging.
        val pendingCount = synchronized(pendingScanIds) {
            pendingScanIds.add(requestId)
            pendingScanIds.size
        }
        val started = scanner.startScan()
        Log.i(TAG, "scanCode started reqId=$requestId started=$started pending=$pendingCount")
        // If the scanner does not start, the id is withdrawn, the failure goes to the monitor and
        // to the page at once, and no timers are scheduled.
        if (!started) {
            synchronized(pendingScanIds) { pendingScanIds.remove(requestId) }
            recordScanEvent("failed", "SCANNER_UNAVAILABLE", "SCANNER_UNAVAILABLE")
            resolve(requestId, fail("SCANNER_UNAVAILABLE", "scanner.notBound"))
            return
        }
        // After 800 ms without a code, a camera fallback is launched; it is skipped once
        // dispatchScan or the timeout has removed this id.
        main.postDelayed({
            val stillWaiting = synchronized(pendingScanIds) { pendingScanIds.contains(requestId) }
            if (stillWaiting) {
                val launched = scanner.startCameraFallback()
                Log.i(TAG, "camera fallback requested reqId=$requestId launched=$launched")
            }
        }, CAMERA_FALLBACK_DELAY_MS)
        // After 45 s the id is removed only if it is still pending. remove returning false means a
        // scan already answered it, so no timeout is sent; the size is taken before removal for
        // the log.
        main.postDelayed({
            val removal = synchronized(pendingScanIds) {
                val size = pendingScanIds.size
                val removed = pendingScanIds.remove(requestId)
                size to removed
            }
            if (removal.second) {
                Log.w(TAG, "SCAN_TIMEOUT reqId=$requestId pendingBeforeRemove=${removal.first}")
                recordScanEvent("failed", "SCAN_TIMEOUT", "SCAN_TIMEOUT")
                resolve(requestId, fail("SCAN_TIMEOUT", "scanner.timeout"))
            }
        }, SCAN_TIMEOUT_MS)
    }

    private fun handleShowKeyboard(requestId: String) {
        main.post {
            runCatching {
                // Falls back to the WebView itself when nothing inside it has focus, then asks for
                // the soft keyboard implicitly.
                val focused = webView.findFocus() ?: webView
                focused.requestFocus()
                val imm = webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
            }.onFailure { error ->
                Log.w(TAG, "showKeyboard failed: ${error.message}")
            }
        }
        // Resolves right away, before the posted block runs, so keyboard.shown does not confirm
        // that the keyboard appeared; failures in the block are only logged.
        resolve(requestId, ok("keyboard.shown"))
    }

    /** 扫码结果回填给等待的 startScan Promise,并派发 nativescan 事件。 */
    private fun dispatchScan(code: String) {
        Log.i(TAG, "dispatchScan code=$code")
        recordScanEvent("success", null, "dispatchScan success")
        // Copies and clears the pending ids under the lock, then resolves outside it. Every
        // waiting request gets the same code, so two concurrent startScan calls both receive it.
        val ids = synchronized(pendingScanIds) { val copy = ArrayList(pendingScanIds); pendingScanIds.clear(); copy }
        val result = ok("scan.ok").put("code", code)
        for (id in ids) resolve(id, result)
        // The event fires for every code, pending or not, so onScan listeners and nativescan
        // handlers also see scans nobody asked for; quote keeps the code a valid JS string
        // literal.
        runJs("window.__posHostOnScan && window.__posHostOnScan(${JSONObject.quote(code)});")
    }

    private fun recordScanEvent(outcome: String, errorCode: String?, rawMessage: String) {
        // Fire-and-forget monitoring POST on its own thread, so scan handling never waits for it;
        // device_id combines a fixed prefix with the terminal role.
        Thread {
            runCatching {
                val root = lanBaseUrl.trimEnd(*charArrayOf())
                val payload = JSONObject()
                    .put("device_id", "poshost-$terminalRole")
                    .put("source", "PosBridge")
                    .put("outcome", outcome)
                    .put("raw_message", rawMessage)
                if (!errorCode.isNullOrBlank()) {
                    payload.put("error_code", errorCode)
                }
                // Uses 1.5 s timeouts; the response body is never read, and non-2xx codes and
                // exceptions are only logged.
                val connection = URL("$root/lan/monitoring/scan-events").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 1500
                    connection.readTimeout = 1500
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.outputStream.use { output -> output.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        Log.w(TAG, "scan monitor POST failed http=$code")
                    }
                } finally {
                    connection.disconnect()
                }
            }.onFailure { error ->
                Log.w(TAG, "scan monitor POST failed: ${error.message}")
            }
        }.start()
    }

    private fun capabilityManifest(): JSONObject {
        // localAvailable is false when there is no runtime, and it gates the database, offline
        // startup and sync entries; sync is available only when it is enabled and the terminal
        // role is cashier.
        val localAvailable = localCoreRuntime?.isAvailable == true
        // Receipt and kitchen printer entries both follow printer.isBound. Scanner, local service,
        // update, diagnostics and waiter terminals are reported available without any check, and
        // the cash drawer is always unavailable.
        val entries = JSONArray()
            .put(cap("receiptPrinter", if (printer.isBound) "available" else "unknown"))
            .put(cap("kitchenPrinter", if (printer.isBound) "available" else "unknown"))
            .put(cap("labelPrinter", labelCapabilityStatus()))
            .put(cap("scanner", "available"))
            .put(cap("localService", "available"))
            .put(cap("roomDatabase", if (localAvailable) "available" else "unavailable"))
            .put(cap("offlineStartup", if (localAvailable) "available" else "unavailable"))
            .put(
                cap(
                    "syncQueue",
                    if (localAvailable && runCatching { localCoreRuntime?.isSyncEnabled() == true }.getOrDefault(false) && terminalRole == "cashier") {
                        "available"
                    } else {
                        "degraded"
                    },
                ),
            )
            .put(cap("customerDisplay", "unknown"))
            .put(cap("cashDrawer", "unavailable"))
            .put(cap("appUpdate", "available"))
            .put(cap("diagnosticsExport", "available"))
            .put(cap("lanPairing", if (currentLanIpv4() != null) "available" else "degraded"))
            .put(cap("waiterTerminals", "available"))
            .put(cap("", if (localAvailable) "available" else "degraded"))

        // generatedAt is epoch milliseconds as a string; the manifest is wrapped as the payload of
        // a capability.verified success.
        return JSONObject()
            .put("version", 1)
            .put("generatedAt", System.currentTimeMillis().toString())
            .put("deviceId", "ZGL-poshost")
            .put("entries", entries)
            .let { ok("capability.verified").put("payload", it) }
    }

    private fun labelCapabilityStatus(): String {
        // Calling this may auto-bind a detected USB printer through resolveLabelProfile and may
        // open a permission request, so building the manifest has side effects. The returned
        // status uses the availability read before any request.
        val profile = resolveLabelProfile()
        val available = labelPrinter.isAvailable(profile?.address)
        val tsplCapable = profile?.address?.let(labelPrinter::isTsplAvailable) == true
        if (PrinterCapabilityPolicy.needsUsbPermission(profile, tsplCapable, available)) {
            // checkNotNull throws if the policy ever asks for permission without a profile; that
            // exception reaches the catch in invoke as UNKNOWN_ERROR.
            val address = checkNotNull(profile).address
            labelPrinter.requestAccess(address) { granted ->
                Log.i(TAG, "Deli USB preflight permission granted=$granted")
            }
        }
        return PrinterCapabilityPolicy.labelStatus(profile) { available }
    }

    private fun handleSyncNow(requestId: String) {
        val runtime = localCoreRuntime
        // Only a cashier with an available local runtime may sync; triggerSync returning false or
        // throwing answers SYNC_OFFLINE_ONLY.
        if (terminalRole == "cashier" && runtime != null && runtime.isAvailable) {
            val running = runCatching { runtime.triggerSync() }.getOrDefault(false)
            if (running) {
                resolve(requestId, ok("sync.triggered"))
            } else {
                resolve(requestId, fail("SYNC_OFFLINE_ONLY", "sync.offlineOnly"))
            }
        } else {
            resolve(requestId, fail("SYNC_UNAVAILABLE", "sync.unavailable"))
        }
    }

    /**
     * Every capability entry shares the same owner, reason key, verifier and retryable true; only
     * the name and status vary.
     */
    private fun cap(name: String, status: String) = JSONObject()
        .put("capability", name)
        .put("status", status)
        .put("owner", "android-native")
        .put("reasonKey", "capability.verifiedByHost")
        .put("verifiedBy", "pos-tablet")
        .put("retryable", true)

    /**
     * Label availability and model come only from the stored profile, read through loadLabel
     * without auto-binding; printer.status failures become null.
     */
    private fun localStatus() = JSONObject()
        .put("syncVerified", true)
        .put("", currentLanIpv4())
        .put("", runCatching { URL(lanBaseUrl).port }.getOrDefault(ConfigStore.DEFAULT_LAN_PORT).takeIf { it > 0 } ?: ConfigStore.DEFAULT_LAN_PORT)
        .put("printerBound", printer.isBound)
        .put("printerStatus", runCatching { printer.status }.getOrNull())
        .put("labelPrinterAvailable", labelPrinter.isAvailable(printerProfiles.loadLabel()?.address))
        .put("labelPrinterModel", printerProfiles.loadLabel()?.model
            ?: if (labelPrinter.isAvailable()) "" else JSONObject.NULL)
        .let { ok("localStatus.ok").put("payload", it) }

    /**
     * Success envelope with retryable false; callers add a payload or override fields with further
     * put calls.
     */
    private fun ok(messageKey: String) =
        JSONObject().put("success", true).put("messageKey", messageKey).put("retryable", false)

    /**
     * Failure envelope that defaults to retryable true; the uncertain-print and payload-conflict
     * results override it to false. detail is added only when non-null, such as an exception
     * message.
     */
    private fun fail(errorCode: String, messageKey: String, detail: String? = null): JSONObject {
        val result = JSONObject()
            .put("success", false)
            .put("errorCode", errorCode)
            .put("messageKey", messageKey)
            .put("retryable", true)
        if (detail != null) {
            result.put("detail", detail)
        }
        return result
    }

    /**
     * A suppressed duplicate counts as success so the page does not retry, while printed and
     * sentToPrinter are false for this call.
     */
    private fun duplicateSuppressed(jobKey: String?) = ok("print.duplicateSuppressed")
        .put("duplicateSuppressed", true)
        .put("printed", false)
        .put("sentToPrinter", false)
        .put("printJobKey", jobKey)

    /**
     * The ledger reports that an earlier attempt may have printed, so the answer is not retryable
     * and carries the ledger state name in lower case.
     */
    private fun uncertainPrint(
        jobKey: String?,
        state: PhysicalPrintLedger.State,
    ) = fail("PRINT_STATE_UNCERTAIN", "printer.uncertain")
        .put("retryable", false)
        .put("ledgerState", state.name.lowercase())
        .put("printJobKey", jobKey)

    /**
     * The same job key arrived with a different fingerprint; the answer is not retryable, so the
     * page has to use a new key.
     */
    private fun printPayloadConflict(jobKey: String?) = fail(
        "PRINT_PAYLOAD_CONFLICT",
        "printer.payloadConflict",
    ).put("retryable", false).put("printJobKey", jobKey)

    /**
     * Both the id and the whole JSON result are quoted as JS string literals, and the shim
     * JSON.parses the second; the guard makes the call a no-op on pages without the shim.
     */
    private fun resolve(requestId: String, result: JSONObject) =
        runJs("window.__posHostResolve && window.__posHostResolve(${JSONObject.quote(requestId)}, ${JSONObject.quote(result.toString())});")

    /**
     * WebView methods must be called on the UI thread, so every script is posted to main; a failed
     * evaluation is only logged, and no result callback is set.
     */
    private fun runJs(js: String) {
        main.post { runCatching { webView.evaluateJavascript(js, null) }
            .onFailure { Log.w(TAG, "evaluateJavascript failed: ${it.message}") } }
    }

    /**
     * pos-ui 注入前执行的 shim。把 DamoAndroidBridge / NativePrinter / NativeScanner
     * 三个门面实现桥接到原生 invoke + evaluateJavascript 回调,并把结果回填给 Promise。
     * 命令的完成事件经 window.__posHostResolve(requestId, json) 内部回调;扫码事件经
     * window.__posHostOnScan(code) 派发,门面 NativeScanner.onScan 订阅。
     */
    private val SHIM_JS: String = """
        (function(){
          if (window.__posHostInstalled) return;
          window.__posHostInstalled = true;
          var native = window.${NATIVE_OBJECT};
          var pending = {};       // requestId -> {resolve}
          var seq = 0;
          function nextId(){ return 'r' + (++seq) + '_' + Date.now(); }
          function timeoutFor(command){
            if (command === 'downloadAppUpdate') return 1200000;
            return /^print/.test(command) ? 45000 : (/AppUpdate${'$'}/.test(command) ? 180000 : 20000);
          }

          // 原生完成异步操作后回调:兑现对应 Promise
          window.__posHostResolve = function(requestId, resultJson){
            var p = pending[requestId];
            if (!p) return;
            delete pending[requestId];
            var res;
            try { res = JSON.parse(resultJson); } catch(e){ res = { success:false, messageKey:'bridge.parseError', retryable:true }; }
            p(res);
          };

          // 底层:发一条带 requestId 的命令,返回 Promise<BridgeResult>
          function dispatchNativeScan(code){
            if (!code) return;
            if (typeof window.__posHostOnScan === 'function') window.__posHostOnScan(code);
          }

          function send(command, payload){
            if (command === 'scanCode' || command === 'startScan') return sendScan(command, payload);
            return new Promise(function(resolve){
              var id = nextId();
              pending[id] = resolve;
              var envelope = { version:1, command:command, timeoutMs:15000, payload: payload || {} };
              try {
                native.invoke(command, JSON.stringify(envelope), id);
              } catch(e){
                delete pending[id];
                resolve({ success:false, errorCode:'BRIDGE_UNAVAILABLE', messageKey:'bridge.invokeThrew', retryable:true });
              }
              // 超时兜底
              setTimeout(function(){
                if (pending[id]){ delete pending[id]; resolve({ success:false, errorCode:'COMMAND_TIMEOUT', messageKey:'bridge.timeout', retryable:true }); }
              }, timeoutFor(command));
            });
          }

          function sendScan(command, payload){
            return new Promise(function(resolve){
              var id = nextId();
              var done = false;
              var buffer = '';
              var idleTimer = null;
              function cleanup(){
                window.removeEventListener('keydown', onKey, true);
                if (idleTimer) clearTimeout(idleTimer);
                delete pending[id];
              }
              function finish(result){
                if (done) return;
                done = true;
                cleanup();
                resolve(result);
              }
              function finishCode(code){
                code = String(code || '').trim();
                if (code.length < 4) return;
                dispatchNativeScan(code);
                finish({ success:true, messageKey:'scan.ok', retryable:false, code:code, payload:{ code:code }, source:'keyboard_wedge' });
              }
              function scheduleIdle(){
                if (idleTimer) clearTimeout(idleTimer);
                idleTimer = setTimeout(function(){ finishCode(buffer); }, 350);
              }
              function onKey(ev){
                if (done) return;
                var key = ev && ev.key ? String(ev.key) : '';
                if (key === 'Enter' || key === 'Tab'){
                  if (buffer.length >= 4){
                    try { ev.preventDefault(); } catch(_){}
                    finishCode(buffer);
                  }
                  return;
                }
                if (key === 'Backspace'){
                  buffer = buffer.slice(0, -1);
                  scheduleIdle();
                  return;
                }
                if (key.length === 1){
                  buffer += key;
                  scheduleIdle();
                }
              }
              window.addEventListener('keydown', onKey, true);
              pending[id] = function(res){
                finish(res || { success:false, errorCode:'SCAN_FAILED', messageKey:'scanner.failed', retryable:true });
              };
              var envelope = { version:1, command:command, timeoutMs:45000, payload: payload || {} };
              try {
                if (document && document.body && document.body.focus) document.body.focus();
                native.invoke(command, JSON.stringify(envelope), id);
              } catch(e){
                finish({ success:false, errorCode:'BRIDGE_UNAVAILABLE', messageKey:'bridge.invokeThrew', retryable:true });
                return;
              }
              setTimeout(function(){
                finish({ success:false, errorCode:'COMMAND_TIMEOUT', messageKey:'bridge.timeout', retryable:true, wedgeBuffer: buffer });
              }, 50000);
            });
          }

          // 1) pos-ui 真实契约
          window.DamoAndroidBridge = {
            invoke: function(command, envelope){
              var payload = (envelope && envelope.payload) ? envelope.payload : (envelope || {});
              return send(command, payload);
            },
            postMessage: function(message){
              try { var e = JSON.parse(message); send(e.command, e.payload); } catch(_){}
            }
          };

          // 2) 便捷打印门面
          window.NativePrinter = {
            printReceipt: function(receipt){ return send('printReceipt', receipt || {}); },
            printCupLabel: function(label){ return send('printCupLabel', label || {}); },
            printQr: function(data){ return send('printQr', { data: data }); },
            printTableQr: function(data, label){ return send('printTableQr', { data: data, label: label }); },
            printQueueTicket: function(number, info, qr){ return send('printQueueTicket', { number: String(number), info: info, qr: qr }); },
            discover: function(){ return send('discoverPrinters', {}); },
            listRoutes: function(){ return send('listPrinterRoutes', {}); },
            bind: function(profile){ return send('bindPrinter', profile || {}); },
            test: function(role){ return send('testPrinter', { role: role || 'receipt' }); }
          };

          // 3) 扫码门面:startScan 返回 Promise<扫到的码>;同时派发全局事件
          var scanListeners = [];
          window.__posHostOnScan = function(code){
            var ev;
            try { ev = new CustomEvent('nativescan', { detail: { code: code } }); }
            catch(e){ ev = document.createEvent('CustomEvent'); ev.initCustomEvent('nativescan', false, false, { code: code }); }
            window.dispatchEvent(ev);
            scanListeners.forEach(function(fn){ try { fn(code); } catch(_){} });
          };
          window.NativeScanner = {
            startScan: function(){
              return send('scanCode', {}).then(function(r){
                var code = (r && r.payload && r.payload.code) || (r && r.code);
                if (r && r.success && code) return code;
                return Promise.reject(r || { success:false, errorCode:'SCAN_FAILED', messageKey:'scanner.failed', retryable:true });
              });
            },
            stopScan: function(){ return send('stopScan', {}); },
            onScan: function(fn){ if (typeof fn === 'function') scanListeners.push(fn); },
            offScan: function(fn){ scanListeners = scanListeners.filter(function(f){ return f !== fn; }); }
          };

          console.log('[poshost] bridges injected: DamoAndroidBridge / NativePrinter / NativeScanner');
        })();
    """.trimIndent()

    /**
     * Page-side script text. It installs once, keeps a pending map from request id to resolver,
     * and times commands out on the page: downloadAppUpdate after 1,200,000 ms, print commands
     * after 45,000 ms, other AppUpdate commands after 180,000 ms and all others after 20,000 ms.
     * Scan commands also capture keyboard-wedge input: four or more characters ended by Enter or
     * Tab, or followed by 350 ms idle, finish the scan, and the scan gives up after 50,000 ms.
     */
    fun injectedShim(): String = SHIM_JS

    companion object {
        private const val TAG = "PosBridge"
        /**
         * The shim reads the native object from window under this name, so it has to match the
         * name the JavaScript interface is registered with.
         */
        const val NATIVE_OBJECT = "__PosHostNative"
        private const val UPDATE_MANIFEST_URL = "https://updates.example/download/updates/manifest.json"
        /**
         * Native scan timeout. It is shorter than the shim's 50 s scan limit, so SCAN_TIMEOUT
         * normally reaches the page before the page-side timeout does.
         */
        private const val SCAN_TIMEOUT_MS = 45_000L
        /**
         * Wait before handleScan launches the camera fallback for a request that still has no
         * code.
         */
        private const val CAMERA_FALLBACK_DELAY_MS = 800L
    }
}
