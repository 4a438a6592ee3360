package com.pelnoza.poshost

import java.io.OutputStream
import kotlin.math.ceil

internal object BluetoothSppTransmission {
    private const val DEFAULT_CHUNK_BYTES = 512
    private const val INTER_CHUNK_DELAY_MS = 20L
    private const val ASSUMED_BAUD = 115_200L
    private const val SERIAL_BITS_PER_BYTE = 10L
    private const val PRINTER_PROCESSING_MARGIN_MS = 750L
    private const val MAX_DRAIN_WAIT_MS = 5_000L
    // Fixed idle wait after a calibration command; the printer's completion
    // signal is not read back, so the wait covers the physical label move.
    internal const val CALIBRATION_WAIT_MS = 6_000L

    // Streams bytes to the printer in chunks instead of one large write,
    // pausing between chunks so the printer can process each piece as it
    // arrives. After the last chunk, waits for an estimate of the serial
    // transfer time plus a processing margin, capped at MAX_DRAIN_WAIT_MS.
    fun send(
        bytes: ByteArray,
        output: OutputStream,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        chunkBytes: Int = DEFAULT_CHUNK_BYTES,
    ): Result {
        // A zero or negative size would never advance offset, so the loop could not end.
        require(chunkBytes > 0) { "chunkBytes must be positive" }
        var offset = 0
        var chunks = 0
        while (offset < bytes.size) {
            val size = minOf(chunkBytes, bytes.size - offset)
            output.write(bytes, offset, size)
            // Flushing each chunk makes the following pause start after that chunk has left the
            // stream.
            output.flush()
            offset += size
            chunks += 1
            // There is no pause after the last chunk, because the drain wait below covers it.
            if (offset < bytes.size) sleep(INTER_CHUNK_DELAY_MS)
        }
        // Ten bits per byte at 115,200 baud: 2,048 bytes gives ceil(177.8) = 178 ms, plus 750 =
        // 928 ms. The cap applies above 48,960 bytes, and empty input still waits 750 ms.
        val drainWaitMs = (ceil(bytes.size.toDouble() * SERIAL_BITS_PER_BYTE * 1_000.0 / ASSUMED_BAUD).toLong() +
            PRINTER_PROCESSING_MARGIN_MS).coerceAtMost(MAX_DRAIN_WAIT_MS)
        sleep(drainWaitMs)
        return Result(bytesWritten = bytes.size, chunks = chunks, drainWaitMs = drainWaitMs)
    }

    /**
     * Different timing model than [send]: the calibration command is written
     * in one piece and followed by a fixed wait long enough for the printer's
     * physical calibration move to finish before anything else is sent.
     * Returns the wait in milliseconds.
     */
    fun sendCalibration(
        command: ByteArray,
        output: OutputStream,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): Long {
        output.write(command)
        output.flush()
        sleep(CALIBRATION_WAIT_MS)
        return CALIBRATION_WAIT_MS
    }

    data class Result(
        val bytesWritten: Int,
        val chunks: Int,
        val drainWaitMs: Long,
    )
}
