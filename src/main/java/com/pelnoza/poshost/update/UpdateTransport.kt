package com.pelnoza.poshost.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** How [AppUpdateManager] reaches the update server. */
interface UpdateTransport {
    /** The body as UTF-8; throws when it is larger than [maxBytes]. */
    fun fetchText(url: String, maxBytes: Int): String

    /** Downloads into [file], resuming what it already holds; [onProgress] gets the file's length so far. */
    fun download(url: String, file: File, onProgress: (Long) -> Unit)
}

/** [UpdateTransport] over HttpURLConnection (http and https). */
class HttpUpdateTransport : UpdateTransport {

    override fun fetchText(url: String, maxBytes: Int): String {
        val connection = open(url)
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val body = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    // Reading one byte past maxBytes tells an oversized body from one exactly that long.
                    val read = input.read(buffer, 0, minOf(buffer.size, maxBytes + 1 - body.size()))
                    if (read < 0) break
                    body.write(buffer, 0, read)
                    if (body.size() > maxBytes) throw IOException("body larger than $maxBytes bytes")
                }
            }
            return body.toString(Charsets.UTF_8.name())
        } finally {
            connection.disconnect()
        }
    }

    override fun download(url: String, file: File, onProgress: (Long) -> Unit) {
        val existing = if (file.exists()) file.length() else 0L
        val connection = open(url)
        try {
            if (existing > 0) connection.setRequestProperty("Range", "bytes=$existing-")
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            // 206 continues the partial file; any other success is the whole body from byte zero.
            val append = code == HttpURLConnection.HTTP_PARTIAL
            var total = if (append) existing else 0L
            connection.inputStream.use { input ->
                FileOutputStream(file, append).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                        onProgress(total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
        }

    private companion object {
        // Without timeouts a stalled server would hold the download thread forever.
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
