/*
 * Runs AppUpdateManager.stage with a real HttpUpdateTransport against a local HttpServer on a free
 * port, checking resume of a partial download, recovery when the server ignores Range, hash
 * failure, and the size limit of fetchText. The server records each Range header so tests can
 * assert what was asked, and the inspector always reports the same package, version 7 and signer
 * aa.
 */
package com.pelnoza.poshost.update

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** [AppUpdateManager.stage] over a real [HttpUpdateTransport] against a local server. */
class AppUpdateStageTest {
    /**
     * 200000 bytes cycling through 0 to 250, so any misplaced offset changes the content.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    private val ranges = mutableListOf<String?>()
    private var honourRange = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/cashier-7.apk") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            // Turns bytes=N- into N; the tail is sent with 206 only when honourRange is on and N
            // is above zero, otherwise the whole body goes with 200.
            val from = if (honourRange && range != null) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            exchange.responseBody.use { it.write(body, from, body.size - from) }
        }
        createContext("/manifest.json") { exchange ->
            exchange.sendResponseHeaders(200, 1000)
            exchange.responseBody.use { it.write(ByteArray(1000) { 'x'.code.toByte() }) }
        }
        start()
    }
    private val cacheDir = Files.createTempDirectory("update").toFile()
    private val partial = File(cacheDir, "app-update/cashier-7.apk.part")
    private val inspector = object : ArchiveInspector {
        // Matches entry()'s package and version 7.
        override fun inspect(file: File) = ArchiveInspector.Identity("com.pelnoza.poshost", 7, "aa")
    }
    /**
     * Downloads go under cacheDir/app-update, where partial names the file in progress.
     */
    private val manager = AppUpdateManager(cacheDir, HttpUpdateTransport(), inspector)

    @After
    fun tearDown() {
        server.stop(0)
        cacheDir.deleteRecursively()
    }

    private fun entry(sha256: String = sha256(body)) = UpdateEntry(
        "com.pelnoza.poshost", 7, "1.7", "cashier-7.apk",
        "http://127.0.0.1:${server.address.port}/cashier-7.apk", body.size.toLong(), sha256, false,
        UpdateEntry.Notes("", "", ""),
    )

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun startPartial(bytes: ByteArray) {
        partial.parentFile!!.mkdirs()
        partial.writeBytes(bytes)
    }

    @Test
    fun aPartialFileIsResumedFromItsLength() {
        // 50000 correct bytes are already on disk, so the single request asks from offset 50000.
        startPartial(body.copyOf(50_000))
        // The expected signer is given as AA while the inspector reports aa, and the result is
        // still Verified.
        val state = manager.stage(entry(), "AA") as AppUpdateState.Verified
        assertEquals(listOf<String?>("bytes=50000-"), ranges)
        assertArrayEquals(body, state.apk.readBytes())
        // After success no .part file remains.
        assertFalse(partial.exists())
    }

    @Test
    fun aFullAnswerToARangeRewritesThePartialFile() {
        honourRange = false
        // A wrong 50000-byte prefix: the server answers 200 with the full body, so the file must
        // be rewritten rather than appended to for the content to match.
        startPartial(ByteArray(50_000) { 9 })
        assertArrayEquals(body, (manager.stage(entry(), "aa") as AppUpdateState.Verified).apk.readBytes())
    }

    @Test
    fun aHashMismatchFailsAndDropsTheDownload() {
        // A hash of 00 never matches; stage returns Failed and removes the partial file.
        assertEquals(AppUpdateState.Failed(UpdateFailure.HASH_MISMATCH), manager.stage(entry(sha256 = "00"), "aa"))
        assertFalse(partial.exists())
    }

    @Test
    fun fetchTextRefusesABodyOverTheLimit() {
        val url = "http://127.0.0.1:${server.address.port}/manifest.json"
        // A body of exactly the limit is accepted; a limit one byte smaller throws IOException.
        assertEquals(1000, HttpUpdateTransport().fetchText(url, 1000).length)
        assertThrows(IOException::class.java) { HttpUpdateTransport().fetchText(url, 999) }
    }
}
