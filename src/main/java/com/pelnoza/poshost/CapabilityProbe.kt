package com.pelnoza.poshost

/**
 * Runs capability probes that must answer without throwing: a probe that throws answers
 * the fallback it was given.
 */
object CapabilityProbe {

    /** A status string, or [fallback] when the probe throws. */
    fun status(fallback: String, probe: () -> String): String =
        runCatching(probe).getOrDefault(fallback)

    /** A boolean feature flag, or [fallback] when the probe throws. */
    fun flag(fallback: Boolean, probe: () -> Boolean): Boolean =
        runCatching(probe).getOrDefault(fallback)
}
