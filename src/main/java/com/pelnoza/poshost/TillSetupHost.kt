/*
 * Gives TillSetupBridge device identity, backend base, licence state, activation storage and
 * restart or navigation effects.
 */
package com.pelnoza.poshost

/** Platform effects needed during till setup. */
interface TillSetupHost {
    fun deviceCode(): String
    fun cloudBase(): String
    fun storeId(): Long?
    fun licensed(): Boolean
    fun saveActivation(result: ActivationResult): Boolean
    /**
     * Unless overridden, clearing always fails.
     */
    fun clearActivation(): Boolean = false
    fun restartHost()
    fun openNativeSetup()
}
