package com.pelnoza.poshost

// Kotlin JNI shim around the native POS core. The System.loadLibrary call is guarded:
// an absent native core is reported via [isAvailable]/[loadError] instead of crashing
// the process.
object PosCore {

    @Volatile private var loaded = false
    @Volatile private var loadFailure: Throwable? = null

    init {
        try {
            // Catches Throwable because a missing or mismatched .so raises UnsatisfiedLinkError,
            // an Error that catch (Exception) would not stop.
            System.loadLibrary("pelnoza_v5_pos_lib")
            loaded = true
        } catch (t: Throwable) {
            loadFailure = t
        }
    }

    /** True when libvdamo_v5_pos_lib.so is present and loaded. */
    fun isAvailable(): Boolean = loaded

    /** The load failure, for diagnostics when [isAvailable] is false. */
    fun loadError(): Throwable? = loadFailure

    /**
     * Calling any external function while isAvailable is false throws UnsatisfiedLinkError.
     */
    external fun startCore(
        dbPath: String,
        port: Int,
        cloudBase: String,
        licenseToken: String,
        seedMenuJson: String,
        seedCashierJson: String,
    )

    external fun triggerSync(): Boolean

    external fun forceSync(): Boolean

    external fun syncMode(): String

    external fun isSyncEnabled(): Boolean
}
