/*
 * Order printing never triggers automatic label calibration.
 */
package com.pelnoza.poshost

object LabelPrintPolicy {
    fun shouldAutoCalibrateForOrderPrint(): Boolean = false
}
