package com.pelnoza.poshost

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * The device secrets this terminal registered with tills, one per till host, port and peer id,
 * kept in a private SharedPreferences. A secret is created once and sent with every paired
 * login; losing it means pairing again. Secret: never log it.
 */
class DevicePairingCredentialStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The stored secret for this till and peer, or a new one stored first. */
    fun getOrCreate(host: String, port: Int, peerId: String): String = synchronized(LOCK) {
        val key = key(host, port, peerId)
        prefs.getString(key, null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val bytes = ByteArray(SECRET_BYTES).also { RANDOM.nextBytes(it) }
        val secret = bytes.joinToString("") { "%02x".format(it) }
        // commit(), so the secret is on disk before the till ever sees it.
        check(prefs.edit().putString(key, secret).commit()) { "device secret not stored" }
        secret
    }

    /** The stored secret for this till and peer, or "" when none was created. */
    fun read(host: String, port: Int, peerId: String): String = synchronized(LOCK) {
        prefs.getString(key(host, port, peerId), null).orEmpty()
    }

    private fun key(host: String, port: Int, peerId: String): String = "secret:$host:$port:$peerId"

    companion object {
        private const val PREFS_NAME = "pelnoza_device_pairing"
        /** 32 random bytes, 64 hex characters (the till takes 32 to 128). */
        private const val SECRET_BYTES = 32
        private val RANDOM = SecureRandom()
        /** One lock for every instance: callers create a store per call, on several threads. */
        private val LOCK = Any()
    }
}
