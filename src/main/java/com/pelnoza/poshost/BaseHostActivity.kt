/*
 * Terminals not yet configured for the profile are sent to ConfigActivity. Otherwise the activity
 * requests Bluetooth permissions on Android 12 and later, builds the hardware wrappers and update
 * pieces, and hands them all to one PosBridge. It starts the local core when self-hosting. It then
 * sets up a WebView that serves packaged assets, injects the bridge's shim into each page and
 * loads the configured start URL. The printer, label printer and scanner are also kept in fields
 * so that onActivityResult and onDestroy can reach them.
 */
package com.pelnoza.poshost

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.pelnoza.poshost.update.AndroidArchiveInspector
import com.pelnoza.poshost.update.ApkInstaller
import com.pelnoza.poshost.update.AppUpdateManager
import com.pelnoza.poshost.update.HttpUpdateTransport

/**
 * The app's start: opens the setup form until [terminalAppProfile] is configured, then creates the
 * printers, renderer, scanner and updater, joins them to pos-ui through [PosBridge] and starts the
 * native POS core in self-host mode.
 */
abstract class BaseHostActivity : Activity() {
    abstract val terminalAppProfile: TerminalAppProfile
    /**
     * With a null runtime no core is started, even in self-host mode.
     */
    abstract val localCoreRuntime: LocalCoreRuntime?

    private var printer: ZkcPrinter? = null
    private var labelPrinter: BluetoothSppLabelPrinter? = null
    private var scanner: ZkcScanner? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = ConfigStore(this)
        // Returning here leaves the printer, label printer and scanner fields null, which the
        // later callbacks allow for.
        if (!config.isConfiguredFor(terminalAppProfile)) {
            startActivity(Intent(this, ConfigActivity::class.java))
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The label printer connects (CONNECT) and first cancels discovery (SCAN).
            val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            // The request does not block: setup goes on while the permission dialog is open.
            if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
        }
        setContentView(R.layout.activity_host)
        val webView = requireViewById<WebView>(R.id.web_view)
        val preview = requireViewById<ImageView>(R.id.receipt_preview)

        val printer = ZkcPrinter(this).also { this.printer = it }
        printer.bind()
        val labelPrinter = BluetoothSppLabelPrinter(this).also { this.labelPrinter = it }
        // The scanner reaches the ZKC service through this printer's serviceHandle, so it depends
        // on the binding started just above.
        val scanner = ZkcScanner(this, printer).also { this.scanner = it }
        val archiveInspector = AndroidArchiveInspector(this)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val bridge = PosBridge(
            webView = webView,
            printer = printer,
            labelPrinter = labelPrinter,
            renderer = ReceiptRenderer(printer.paperWidthDots),
            scanner = scanner,
            updateManager = AppUpdateManager(cacheDir, HttpUpdateTransport(), archiveInspector),
            archiveInspector = archiveInspector,
            apkInstaller = ApkInstaller(this),
            terminalRole = config.damoRole(),
            installedVersionCode = packageInfo.longVersionCode,
            installedVersionName = packageInfo.versionName.orEmpty(),
            lanBaseUrl = config.derivedLanBaseUrl().orEmpty(),
            localCoreRuntime = localCoreRuntime,
        )
        // A POS prints on paper; the preview shows what was sent.
        bridge.dryRun = false
        // Each previewed bitmap replaces the previous one and makes the preview view visible.
        bridge.onPreview = { bitmap ->
            preview.setImageBitmap(bitmap)
            preview.visibility = View.VISIBLE
        }

        val runtime = localCoreRuntime
        // The core starts only when the config says self-host and a runtime was given. An
        // unavailable runtime is logged together with its load error and otherwise skipped.
        if (config.selfHost() && runtime != null) {
            if (runtime.isAvailable) {
                // The database sits in the app's database directory. A null cloud base or licence
                // token is passed as an empty string, and both seed files are read whole from
                // assets before the call.
                runtime.startCore(
                    getDatabasePath(CORE_DATABASE).absolutePath,
                    config.lanPort(),
                    config.cloudBase() ?: "",
                    config.licenseToken() ?: "",
                    readAsset(SEED_MENU),
                    readAsset(SEED_CASHIER),
                )
            } else {
                Log.w(TAG, "native POS core unavailable", runtime.loadError())
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Page JavaScript sees the bridge under PosBridge.NATIVE_OBJECT. This needs JavaScript
        // enabled, as set just above.
        webView.addJavascriptInterface(bridge, PosBridge.NATIVE_OBJECT)
        webView.webViewClient = object : WebViewClient() {
            // Only URLs on ASSET_HOST under /assets/ are answered from the APK. For example,
            // /assets/ui/index.html opens asset ui/index.html. Returning null lets the WebView
            // load every other URL normally, and also an asset that fails to open, because
            // runCatching turns the exception into null.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                val path = url.path ?: return null
                if (url.host != ASSET_HOST || !path.startsWith(ASSET_PREFIX)) return null
                val asset = path.removePrefix(ASSET_PREFIX)
                // An unknown or missing extension gives no MIME type, so the response falls back
                // to application/octet-stream.
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(asset))
                return runCatching { WebResourceResponse(mime ?: "application/octet-stream", "UTF-8", assets.open(asset)) }.getOrNull()
            }

            // The shim is evaluated both when a page starts and when it finishes, so each page
            // load runs it twice; the second run comes after the page's own scripts have loaded.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                view.evaluateJavascript(bridge.injectedShim(), null)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(bridge.injectedShim(), null)
            }
        }
        // A null start URL loads nothing and leaves the WebView blank.
        config.derivedStartUrl()?.let(webView::loadUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner claims only its own camera-scan request code and ignores the rest.
        scanner?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // On the early-exit path these fields are null and each call is skipped.
        printer?.unbind()
        labelPrinter?.close()
        scanner?.release()
        super.onDestroy()
    }

    /**
     * The whole asset is read as UTF-8 text; use closes the stream even when reading throws.
     */
    private fun readAsset(name: String): String = assets.open(name).bufferedReader().use { it.readText() }

    companion object {
        private const val TAG = "BaseHostActivity"
        private const val REQUEST_PERMISSIONS = 1
        private const val ASSET_HOST = "appassets.androidplatform.net"
        private const val ASSET_PREFIX = "/assets/"
        private const val CORE_DATABASE = "pos_core.db"
        private const val SEED_MENU = "seed/menu.json"
        private const val SEED_CASHIER = "seed/cashier.json"
    }
}
