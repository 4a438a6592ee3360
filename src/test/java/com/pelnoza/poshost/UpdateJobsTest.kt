/*
 * Drives checkAppUpdate, downloadAppUpdate and installAppUpdate through Host against a real HTTPS
 * server on local port 443 that serves a manifest and an APK from an in-memory map. Setup creates
 * a short-lived EC key pair with the JDK's keytool and makes both the server and the default
 * HttpsURLConnection socket factory use it, so the app's connections validate against it. The test
 * then republishes the manifest step by step: the same version, a newer version with a wrong hash,
 * and a newer version with the right hash, checking each state and error code.
 */
package com.pelnoza.poshost

import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** The manifest URL that PosBridge names is served here: the test hosts file points updates.example at 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateJobsTest {
    /**
     * Holds the generated keystore and is deleted after each test.
     */
    @get:Rule val temp = TemporaryFolder()
    /**
     * Maps a request path to its body; the server answers 404 for any path not in it, and publish
     * replaces the manifest between steps.
     */
    private val served = mutableMapOf<String, ByteArray>()
    /**
     * One signer shared by the installed app and the downloaded archive, so their signer digests
     * match.
     */
    private val signer = arrayOf(Signature("0102030405"))
    private lateinit var server: HttpsServer

    @Before
    fun serveUpdatesOverHttps() {
        val keys = File(temp.root, "updates.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // waitFor blocks until keytool has written the keystore that is loaded next; the
        // certificate's SAN names the update host so hostname checks pass, and it is valid for 2
        // days.
        ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "updates", "-alias", "updates",
            "-keyalg", "EC", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-validity", "2")
            .inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "updates".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        // The same keystore serves as the server's key material and as the only trust anchor.
        tls.init(
            KeyManagerFactory.getInstance("PKIX").apply { init(store, "updates".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers,
            null,
        )
        // The default factory is process-wide, so the app's HTTPS connections in this JVM trust
        // the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 443 because the published URL names no port.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val body = served[exchange.requestURI.path]
            // A length of -1 tells HttpServer there is no body, which matches the 404.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun checkDownloadAndInstallFollowTheManifest() {
        // The installed app is given the signer the update is compared against.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).signatures = signer
        configureSelfHost()
        val host = Host()
        val apk = "not really an apk".toByteArray()
        // The lowercase hex SHA-256 of the served bytes, in the form publish puts in the manifest.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        served["/download/updates/cashier-2.apk"] = apk

        // Version 1 is reported up to date, so downloading is refused with UPDATE_NOT_AVAILABLE.
        publish(versionCode = 1, sha256 = sha256)
        assertEquals("up_to_date", host.call("checkAppUpdate").getJSONObject("payload").getString("state"))
        assertEquals("UPDATE_NOT_AVAILABLE", host.call("downloadAppUpdate").getString("errorCode"))

        // Version 2 with a hash that cannot match: the check reports available, the downloaded
        // bytes fail the hash, and install refuses the unverified update.
        publish(versionCode = 2, sha256 = "0".repeat(64))
        val available = host.call("checkAppUpdate").getJSONObject("payload")
        assertEquals("available", available.getString("state"))
        assertEquals(2, available.getInt("remoteVersionCode"))
        val downloaded = host.call("downloadAppUpdate").getJSONObject("payload")
        assertEquals("failed", downloaded.getString("state"))
        assertEquals("hash_mismatch", downloaded.getString("failure"))
        assertEquals("UPDATE_NOT_VERIFIED", host.call("installAppUpdate").getString("errorCode"))

        // Robolectric reads no certificates from an archive: the downloaded file's identity is given as Android would read it.
        shadowOf(app().packageManager).setPackageArchiveInfo(
            File(app().cacheDir, "app-update/cashier-2.apk.part").path,
            PackageInfo().apply { packageName = app().packageName; longVersionCode = 2; signatures = signer },
        )
        // With the archive's identity registered at the .part path of the download, the right hash
        // now leads to verified.
        publish(versionCode = 2, sha256 = sha256)
        assertEquals("available", host.call("checkAppUpdate").getJSONObject("payload").getString("state"))
        assertEquals("verified", host.call("downloadAppUpdate").getJSONObject("payload").getString("state"))
        // Install then stops at the permission step, reported as installState permission_required.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
        assertEquals("permission_required", host.call("installAppUpdate").getString("installState"))
    }

    /**
     * Rewrites the manifest's cashier entry; url and size always describe the one served APK
     * whatever versionCode says, so only the version, file name and hash change between steps.
     */
    private fun publish(versionCode: Long, sha256: String) {
        val entry = JSONObject()
            .put("packageName", app().packageName)
            .put("versionCode", versionCode)
            .put("versionName", "1.$versionCode")
            .put("fileName", "cashier-$versionCode.apk")
            .put("url", "https://updates.example/download/updates/cashier-2.apk")
            .put("size", served.getValue("/download/updates/cashier-2.apk").size)
            .put("sha256", sha256)
            .put("required", false)
            .put("notes", JSONObject().put("th", "th").put("en", "en").put("zh", "zh"))
        served["/download/updates/manifest.json"] = JSONObject().put("cashier", entry).toString().toByteArray()
    }
}
