package com.pelnoza.poshost

/**
 * Reine Policy für den iMin-SDK-Druckpfad ([IminSdkPrinter]): Init-Retry,
 * Status-Mapping, Blockier-Logik, Chunking und Feature-Flag.
 */
object IminPrinterPolicy {

    const val ERR_NOT_CONNECTED = "IMIN_NOT_CONNECTED"
    const val ERR_WRITE_FAILED = "IMIN_WRITE_FAILED"
    /** Einstellungs-Key für das Ein-/Ausschalten des SDK-Pfads (Default = an). */
    const val PREF_SDK_ENABLED = "imin_sdk_enabled"

    /** Maximale Bytes je write()-Aufruf. */
    const val CHUNK_BYTES = 16 * 1024

    /** Init-Versuche, solange keine Permission aussteht. */
    const val INIT_MAX_ATTEMPTS = 3

    /** Init-Versuche, solange die USB-Permission noch aussteht. */
    const val INIT_MAX_ATTEMPTS_PERMISSION_PENDING = 20
    /** Pause zwischen zwei Init-Versuchen. */
    const val INIT_RETRY_DELAY_MS = 1500L

    /** Gerät gilt als "iMin", wenn Hersteller oder Marke "imin" enthält (ohne Groß-/Kleinschreibung). */
    fun isIminDevice(manufacturer: String?, brand: String?): Boolean =
        manufacturer?.contains("imin", ignoreCase = true) == true ||
            brand?.contains("imin", ignoreCase = true) == true

    /** Ganzzahliger SDK-Gerätestatus → Druckerzustand. */
    fun statusToPrinterState(code: Int): String = when (code) {
        -1 -> UsbBulkPrinter.STATE_OFFLINE
        // Codes 0 and 8 both mean ok; -1 and 1 both mean offline, the two codes isConnected
        // rejects.
        0 -> UsbBulkPrinter.STATE_OK
        1 -> UsbBulkPrinter.STATE_OFFLINE
        3 -> UsbBulkPrinter.STATE_COVER_OPEN
        7 -> UsbBulkPrinter.STATE_PAPER_OUT
        8 -> UsbBulkPrinter.STATE_OK
        99 -> UsbBulkPrinter.STATE_ERROR
        else -> UsbBulkPrinter.STATE_UNKNOWN
    }

    /** Fehlercode zum Gerätestatus — gleiche Zuordnung wie im nativen Pfad. */
    fun rejectCode(code: Int): String? = UsbBulkPrinter.errorCodeFor(statusToPrinterState(code))

    /** Ob der Gerätestatus einen harten Blockierzustand bedeutet. */
    fun blocksPrinting(code: Int): Boolean =
        UsbBulkPrinter.isHardBlock(statusToPrinterState(code))

    /** Gespeicherter Wert; null = kein Wert → an. */
    fun sdkEnabled(stored: Boolean?): Boolean = stored ?: true

    enum class InitStep { READY, RETRY, FALLBACK }

    /** Nächster Init-Schritt nach einem Versuch; [permissionPending] erhöht die Versuchsgrenze. */
    fun initStep(connected: Boolean, attempt: Int, permissionPending: Boolean): InitStep = when {
        connected -> InitStep.READY
        // Strict <: with INIT_MAX_ATTEMPTS 3, attempt 0 to 2 gives RETRY and 3 gives FALLBACK.
        attempt < (if (permissionPending) INIT_MAX_ATTEMPTS_PERMISSION_PENDING else INIT_MAX_ATTEMPTS) ->
            InitStep.RETRY
        else -> InitStep.FALLBACK
    }

    data class SendOutcome(val sent: Boolean, val chunks: Int, val error: String?)

    /** Schreibt die Bytes in Teilstücken, prüft die Längenquittung jedes Stücks und meldet
     * bei einem Fehler die Anzahl der bereits geschriebenen Stücke. */
    fun sendChunks(
        bytes: ByteArray,
        open: Boolean,
        write: (ByteArray) -> Int,
    ): SendOutcome {
        /**
         * A closed printer gets no write at all, and chunks stays 0.
         */
        if (!open) return SendOutcome(false, 0, ERR_NOT_CONNECTED)
        var chunks = 0
        var offset = 0
        while (offset < bytes.size) {
            // The last piece may be shorter: 40,000 bytes go out as 16,384 + 16,384 + 7,232, three
            // writes.
            val end = minOf(bytes.size, offset + CHUNK_BYTES)
            val block = bytes.copyOfRange(offset, end)
            // A throwing write becomes -1 and is handled like a short write.
            val written = try {
                write(block)
            } catch (_: Throwable) {
                -1
            }
            // Any length mismatch stops the loop; chunks then counts only fully acknowledged
            // pieces.
            if (written != block.size) return SendOutcome(false, chunks, ERR_WRITE_FAILED)
            chunks++
            offset = end
        }
        /**
         * Empty input writes nothing but still reports success with 0 chunks.
         */
        return SendOutcome(true, chunks, null)
    }

    /** Gerätestatus "erreichbar": alles außer -1 und 1. */
    fun isConnected(code: Int): Boolean = code != -1 && code != 1
}
