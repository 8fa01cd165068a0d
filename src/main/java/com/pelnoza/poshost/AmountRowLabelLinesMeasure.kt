package com.pelnoza.poshost

import android.graphics.Paint

/**
 * Adapts the paint's measureText to the (String) -> Float measure wrapClusters accepts.
 */
internal class AmountRowLabelLinesMeasure(private val receiver: Paint) : (String) -> Float {
    override fun invoke(text: String): Float = receiver.measureText(text)
}
