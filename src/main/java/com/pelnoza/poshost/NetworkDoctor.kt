package com.pelnoza.poshost

/**
 * Pure decision logic for the Wi-Fi self-heal ladder; it holds no Android
 * classes, only values handed in by the caller.
 */
object NetworkDoctor {

    /**
     * Network facts gathered by the caller.
     *
     *   [connected]        there is a network connection at all.
     *   [lan]              the connection is on a local network.
     *   [validated]        network validation state; null when unknown.
     *   [gatewayReachable] whether the gateway answered; null when unknown.
     *   [tillReachable]    whether the till answered. When this is true nothing
     *                      else matters.
     */
    data class Snapshot(
        val connected: Boolean,
        val lan: Boolean,
        val validated: Boolean?,
        val gatewayReachable: Boolean?,
        val tillReachable: Boolean,
    )

    enum class Verdict { TILL_OK, NO_NETWORK, NOT_LAN, TILL_DOWN, WIFI_STUCK }

    fun verdict(s: Snapshot): Verdict = when {
        s.tillReachable -> Verdict.TILL_OK
        !s.connected -> Verdict.NO_NETWORK
        !s.lan -> Verdict.NOT_LAN
        // Gateway answers but the till does not.
        s.gatewayReachable == true -> Verdict.TILL_DOWN
        // An unknown gateway state counts as stuck, too.
        else -> Verdict.WIFI_STUCK
    }

    /** Automatic healing fires on exactly one verdict: WIFI_STUCK. */
    fun shouldHeal(v: Verdict): Boolean = v == Verdict.WIFI_STUCK

    /** Reassociate on SDK 28 and below, re-evaluate on newer releases. */
    enum class HealAction { REASSOCIATE, REEVALUATE }

    fun healAction(sdk: Int): HealAction =
        if (sdk <= 28) HealAction.REASSOCIATE else HealAction.REEVALUATE

    /** Rate-limits heal attempts; manual ones use their own, shorter gap. */
    class HealThrottle(
        private val minGapMs: Long = 2 * 60_000L,
        private val manualGapMs: Long = 10_000L,
    ) {
        /**
         * Long.MIN_VALUE marks that no attempt has succeeded yet; it is checked before
         * subtracting, so nowMs - last cannot overflow.
         */
        private var last = Long.MIN_VALUE

        @Synchronized fun tryAcquire(nowMs: Long, manual: Boolean): Boolean {
            val gap = if (manual) manualGapMs else minGapMs
            // Manual and automatic attempts share one timestamp, so any success delays both. With
            // last at 0 and now at 30000, a manual attempt passes while an automatic one must wait
            // until 120000.
            if (last != Long.MIN_VALUE && nowMs - last < gap) return false
            last = nowMs
            return true
        }

        /** Ms until the next slot opens. */
        @Synchronized fun waitMs(nowMs: Long, manual: Boolean): Long {
            if (last == Long.MIN_VALUE) return 0L
            val gap = if (manual) manualGapMs else minGapMs
            // With last at 0 and now at 100000, an automatic caller waits 20000 ms; once the gap
            // has passed this returns 0.
            return (last + gap - nowMs).coerceAtLeast(0L)
        }
    }

    /**
     * Formats an IPv4 address held in an int, least-significant octet first.
     * 0 means there is no address.
     */
    fun ipv4(le: Int): String? = if (le == 0) null else
        "${le and 0xff}.${le shr 8 and 0xff}.${le shr 16 and 0xff}.${le ushr 24}"

    /**
     * Parse a `base` URL back into (host, port), defaulting the port to [ConfigStore.DEFAULT_LAN_PORT].
     * The host is checked against the same rules as ConfigStore.
     */
    fun parseBase(base: String): Pair<String, Int>? {
        val m = Regex("""^http://([^/:@\s]+)(?::(\d{1,5}))?/?$""").matchEntire(base.trim())
            ?: return null
        val host = m.groupValues[1]
        val port = (m.groupValues[2].ifEmpty { ConfigStore.DEFAULT_LAN_PORT.toString() }).toInt()
        if (port !in 1..65535 || !ConfigStore.isValidHost(host)) return null
        return host to port
    }

    /**
     * True only for a dotted IPv4 literal in 10.0.0.0/8, 172.16.0.0/12 or
     * 192.168.0.0/16.
     */
    fun isPrivateV4(host: String): Boolean {
        val octets = host.split('.')
        if (octets.size != 4) return false
        val o = IntArray(4) { i ->
            val s = octets[i]
            // Digits only and at most three of them, so toInt cannot throw; leading zeros pass,
            // and 010 reads as 10.
            if (s.isEmpty() || s.length > 3 || s.any { it !in '0'..'9' }) return false
            val v = s.toInt()
            if (v > 255) return false
            v
        }
        return o[0] == 10 ||
            (o[0] == 172 && o[1] in 16..31) ||
            (o[0] == 192 && o[1] == 168)
    }

    /**
     * Returns (host, port) to persist, or null when there is nothing to do:
     * the base does not parse, is not a private IPv4 literal, or equals the
     * stored host and port.
     */
    fun baseToStore(
        pageBase: String,
        storedHost: String?,
        storedPort: Int,
    ): Pair<String, Int>? {
        val (host, port) = parseBase(pageBase) ?: return null
        // Hostnames and public addresses are never stored, even when they parse.
        if (!isPrivateV4(host)) return null
        if (host == storedHost && port == storedPort) return null
        return host to port
    }
}
