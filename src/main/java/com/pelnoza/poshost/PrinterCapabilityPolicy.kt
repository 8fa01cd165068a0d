package com.pelnoza.poshost

/**
 * Pure decisions behind the label printer entry of the capability manifest.
 */
object PrinterCapabilityPolicy {

    /**
     * True only for a bound USB label printer that is attached and speaks TSPL but cannot be used
     * yet, which means Android has not granted USB access. Bluetooth printers never need it.
     */
    fun needsUsbPermission(
        profile: LocalPrinterProfileStore.Profile?,
        tsplDetected: Boolean,
        available: Boolean,
    ): Boolean = profile != null && profile.address.startsWith("usb:") && tsplDetected && !available

    /**
     * "unavailable" without a bound label printer, "available" when it can be reached now, and
     * "degraded" when it is bound but not reachable (not paired or USB access missing).
     * [available] is only asked when a profile is bound.
     */
    fun labelStatus(profile: LocalPrinterProfileStore.Profile?, available: () -> Boolean): String = when {
        profile == null -> "unavailable"
        available() -> "available"
        else -> "degraded"
    }
}
