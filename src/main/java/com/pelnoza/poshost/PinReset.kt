package com.pelnoza.poshost

/** Outcome of a successful `reset-pin` call: the display name of whose PIN changed. */
data class PinReset(
    val employeeName: String,
)
