/*
 * Invoking this with text returns its width as measured by the Paint.
 */
package com.pelnoza.poshost

import android.graphics.Paint

private class PortraitCupLabelMeasure2(
    private val paint: Paint,
) : (String) -> Float {
    override fun invoke(text: String): Float =
        paint.measureText(text)
}
