package com.pelnoza.poshost

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides when to request the Android USB permission for printer devices
 * and what a print attempt should do next.
 */
object UsbPermissionPolicy {
    /** Minimum gap between repeat prompts for the same device. */
    const val ASK_COOLDOWN_MS = 15_000L

    /** How long a print waits for the admin to answer the dialog. */
    const val WAIT_MS = 25_000L

    const val STATE_GRANTED = "granted"
    const val STATE_MISSING = "missing"

    enum class PrintStep { DONE, ASK_THEN_RETRY, GIVE_UP }

    /** Permission state of [device]; null when there is no device. */
    fun stateOf(device: UsbBulkPrinter.Device?): String? = when {
        device == null -> null
        device.permissionGranted -> STATE_GRANTED
        else -> STATE_MISSING
    }

    /** Devices that warrant a prompt right now: missing permission and not
     *  asked within [ASK_COOLDOWN_MS]. */
    fun due(
        devices: List<UsbBulkPrinter.Device?>,
        lastAskedAt: Map<String, Long>,
        now: Long,
    ): List<UsbBulkPrinter.Device> = devices.filterNotNull()
        .distinctBy { it.address }
        .filter { !it.permissionGranted }
        .filter { now - (lastAskedAt[it.address] ?: Long.MIN_VALUE / 2) >= ASK_COOLDOWN_MS }

    /**
     * What a print dispatcher does after an attempt:
     *  - DONE: the print was sent.
     *  - ASK_THEN_RETRY: the USB path refused for missing permission with no
     *    grant attempted yet — ask once, then retry.
     *  - GIVE_UP: anything else.
     */
    fun stepAfter(sent: Boolean, error: String?, alreadyAsked: Boolean): PrintStep = when {
        // A sent print is DONE whatever error is also reported.
        sent -> PrintStep.DONE
        // alreadyAsked caps each print at one prompt, so a second refusal gives up instead of
        // looping.
        error == "USB_PERMISSION_REQUIRED" && !alreadyAsked -> PrintStep.ASK_THEN_RETRY
        else -> PrintStep.GIVE_UP
    }

    /**
     * Sequential grant awaiting: calls [request] (which must invoke its
     * callback exactly once, on any thread), blocks up to [waitMs] and
     * returns the grant result — false on timeout. Never call it on a
     * main-dispatcher thread.
     */
    fun awaitGrant(waitMs: Long = WAIT_MS, request: ((Boolean) -> Unit) -> Unit): Boolean {
        val latch = CountDownLatch(1)
        // The callback may run on another thread; the value set before countDown is visible once
        // await returns.
        val granted = AtomicBoolean(false)
        // If request answers synchronously, the latch is already open and await returns at once.
        request { result ->
            granted.set(result)
            latch.countDown()
        }
        // A timeout is not checked separately: the result stays false unless the callback has
        // already run.
        latch.await(waitMs, TimeUnit.MILLISECONDS)
        return granted.get()
    }

    /** Per-device ask timestamps for [due], with an injectable clock. */
    class AskLog(private val clock: () -> Long = System::currentTimeMillis) {
        private val lastAsked = ConcurrentHashMap<String, Long>()

        /**
         * A copy, so due sees a fixed map while other threads keep marking.
         */
        fun snapshot(): Map<String, Long> = lastAsked.toMap()

        fun mark(address: String) {
            lastAsked[address] = clock()
        }

        /**
         * Uses the same clock as mark, so cooldown gaps compare like with like.
         */
        fun now(): Long = clock()
    }
}
