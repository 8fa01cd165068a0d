package com.pelnoza.poshost

/**
 * When the label printer calibrates its gap sensor.
 */
object LabelPrintPolicy {

    /**
     * Order prints never calibrate first: calibration feeds blank labels and takes seconds, so it
     * runs only when the admin asks for it (calibrateLabelPrinter).
     */
    fun shouldAutoCalibrateForOrderPrint(): Boolean = false
}
