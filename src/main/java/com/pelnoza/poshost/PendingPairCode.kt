package com.pelnoza.poshost

/** Pending four-digit pairing code, handed out once after markReady(). */
class PendingPairCode {
    @Volatile
    private var code: String? = null

    @Volatile
    private var ready = false

    fun set(value: String?) {
        code = value?.takeIf { it.matches(Regex("^[0-9]{4}$")) }
    }

    fun markReady() {
        ready = true
    }

    fun isReady(): Boolean = ready

    /** Берёт код ровно один раз и только после markReady. */
    @Synchronized
    fun take(): String? {
        if (!ready) return null
        return code.also { code = null }
    }
}
