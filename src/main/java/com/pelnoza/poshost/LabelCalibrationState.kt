/*
 * Calibration is needed until the stored signature equals the current one. Storage is injected as
 * read and write callbacks.
 */
package com.pelnoza.poshost

class LabelCalibrationState(
    private val read: () -> String?,
    private val write: (String) -> Unit
) {
    fun isRequired(signature: String): Boolean = read() != signature

    fun markComplete(signature: String) = write(signature)
}
