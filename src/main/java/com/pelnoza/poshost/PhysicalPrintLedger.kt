package com.pelnoza.poshost

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Remembers, per printJobKey, what became of a physical print, so that a repeated request can
 * never put a second copy on paper. Entries are written synchronously to SharedPreferences and
 * survive app restarts: a job still [State.STARTED] after a crash stays blocked.
 */
class PhysicalPrintLedger(context: Context) {

    enum class State {
        /** begin() let the job through; its outcome is not known yet. */
        STARTED,
        /** The bytes reached the printer. */
        SENT,
        /** Nothing reached the printer, so the same job may be printed again. */
        SAFE_FAILURE,
        /** The send broke off midway; paper may or may not have come out. */
        UNCERTAIN,
    }

    sealed class BeginResult {
        /** The key was already printed with this payload. */
        object AlreadySent : BeginResult()
        /** The key was used before with a different payload. */
        object PayloadConflict : BeginResult()
        /** No key was given; the print goes ahead without an entry. */
        object Untracked : BeginResult()
        /** The job is recorded as [State.STARTED] and may be sent. */
        object Started : BeginResult()
        /** An earlier attempt is still running or ended uncertain. */
        data class Blocked(val state: State) : BeginResult()
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pelnoza_physical_print_ledger", Context.MODE_PRIVATE)

    /**
     * The payload check comes first, so a changed payload under a known key is a conflict whatever
     * that key's state. A key whose last attempt was a safe failure starts again.
     */
    @Synchronized
    fun begin(jobKey: String?, fingerprint: String): BeginResult {
        if (jobKey.isNullOrBlank()) return BeginResult.Untracked
        val entry = prefs.getString(jobKey, null)?.let(::JSONObject)
        if (entry != null) {
            if (entry.optString("fingerprint") != fingerprint) return BeginResult.PayloadConflict
            when (val state = State.valueOf(entry.getString("state"))) {
                State.SENT -> return BeginResult.AlreadySent
                State.STARTED, State.UNCERTAIN -> return BeginResult.Blocked(state)
                State.SAFE_FAILURE -> Unit
            }
        }
        record(jobKey, State.STARTED, fingerprint)
        return BeginResult.Started
    }

    fun markSent(jobKey: String?, fingerprint: String) = mark(jobKey, State.SENT, fingerprint)

    fun markSafeFailure(jobKey: String?, fingerprint: String) = mark(jobKey, State.SAFE_FAILURE, fingerprint)

    fun markUncertain(jobKey: String?, fingerprint: String) = mark(jobKey, State.UNCERTAIN, fingerprint)

    /** Untracked jobs (no key) leave no entry. */
    @Synchronized
    private fun mark(jobKey: String?, state: State, fingerprint: String) {
        if (jobKey.isNullOrBlank()) return
        record(jobKey, state, fingerprint)
    }

    // commit(), not apply(): the entry must be on disk before paper moves.
    private fun record(jobKey: String, state: State, fingerprint: String) {
        prefs.edit()
            .putString(jobKey, JSONObject().put("state", state.name).put("fingerprint", fingerprint).toString())
            .commit()
    }

    companion object {
        /**
         * SHA-256 (hex) of the payload with object keys sorted, so the same payload sent with its
         * keys in another order gives the same fingerprint.
         */
        fun fingerprint(payload: JSONObject): String =
            MessageDigest.getInstance("SHA-256")
                .digest(canonical(payload).toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        private fun canonical(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted()
                .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.opt(it)) }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}
