package com.pelnoza.poshost

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class EscPosBitmapEncoderTest {
    @Test
    fun theRasterFollowsTheGsV0CommandWithItsSize() {
        // 10 x 2 dots: two bytes a row, the first pixel of the first row black.
        val bytes = EscPosBitmapEncoder.encode(10, 2) { x, y -> x == 0 && y == 0 }
        assertArrayEquals(
            byteArrayOf(0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, 0x80.toByte(), 0, 0, 0),
            bytes,
        )
    }
}
