package com.pelnoza.poshost

/**
 * Pure decision logic for opening the cash drawer (through a printer).
 *
 * This object does not check role or session; callers are expected to have
 * done that before asking to open the drawer.
 *
 * Selection order (top to bottom, first that applies wins):
 *
 *   1. iMin device -> IMIN route.
 *   2. A USB POS printer is present: USB route if it is ready, otherwise
 *      Refuse with USB_PERMISSION_REQUIRED. There is no fallthrough to
 *      another route in that case.
 *   3. Sunmi printer service bound -> SUNMI route.
 *   4. ZKC service bound -> ZKC route.
 *   5. Nothing works -> Refuse.
 */
object CashDrawerPolicy {

    enum class Route { IMIN, USB, SUNMI, ZKC }

    /** Outcome of an open attempt; `sent` tells whether the ESC/POS write itself succeeded. */
    data class Result(val sent: Boolean, val route: Route?, val code: String?)

    sealed class Decision {
        data class Use(val route: Route) : Decision()
        /**
         * Carries one of the ERR_ constants below.
         */
        data class Refuse(val code: String) : Decision()
    }

    /**
     * Flags are checked in fixed priority, so with several true the earlier one wins; useImin with
     * a USB printer present still gives IMIN.
     */
    fun decide(
        useImin: Boolean,
        usbDevicePresent: Boolean,
        usbReady: Boolean,
        sunmiBound: Boolean,
        zkcBound: Boolean,
    ): Decision {
        // 1. iMin
        if (useImin) return Decision.Use(Route.IMIN)

        // 2. USB POS printer — no fallthrough to another route when it is not ready
        if (usbDevicePresent) {
            return if (usbReady)
                Decision.Use(Route.USB)
            else
                Decision.Refuse(ERR_USB_PERMISSION)
        }

        // 3. Sunmi built-in printer
        if (sunmiBound) return Decision.Use(Route.SUNMI)

        // 4. ZKC service
        if (zkcBound) return Decision.Use(Route.ZKC)

        // 5. Nothing can open the drawer
        return Decision.Refuse(ERR_NO_PRINTER)
    }

    /**
     * Stable error code names.
     */
    const val ERR_NO_PRINTER = "CASH_DRAWER_NO_PRINTER"
    /**
     * Also passed through by writeFailure, so callers see this one code whether the decision
     * refused or the write hit missing permission.
     */
    const val ERR_USB_PERMISSION = "USB_PERMISSION_REQUIRED"
    const val ERR_NOT_SUPPORTED = "CASH_DRAWER_NOT_SUPPORTED"
    /**
     * writeFailure returns this for any other error, including null.
     */
    const val ERR_WRITE_FAILED = "CASH_DRAWER_WRITE_FAILED"

    /**
     * ESC/POS drawer kick on pin 2 (`ESC p m t1 t2`). The same bytes are sent
     * whichever driver performs the write.
     */
    val KICK_PIN2: ByteArray = byteArrayOf(
        0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()
    )

    /**
     * Map an error from a failed write into either the generic write-failed
     * code, or USB_PERMISSION_REQUIRED if that's what the underlying write hit.
     */
    fun writeFailure(error: String?): String =
        if (error == ERR_USB_PERMISSION) ERR_USB_PERMISSION else ERR_WRITE_FAILED
}
