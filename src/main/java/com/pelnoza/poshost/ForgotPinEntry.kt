package com.pelnoza.poshost

/** Host entry into the forgot-PIN flow, offered to the page by the bridge. */
interface ForgotPinEntry {
    /** True when this till may offer PIN recovery. */
    fun available(): Boolean

    /** Opens the generic forgot-PIN flow; false when it was not opened. */
    fun launch(): Boolean

    /** Opens the forgot-PIN flow for one employee; false when it was not opened. */
    fun launch(employeeId: Long): Boolean
}
