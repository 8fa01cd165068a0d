package com.pelnoza.poshost

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Per-terminal wiring kept in a private SharedPreferences: terminal role, core host, UI/LAN ports,
 * scale serial port and the cloud pairing (cloud base, store id, license token).
 */
class ConfigStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The XML file SharedPreferences keeps for PREFS_NAME, so PrefsDiskReadBack can check what
     * reached disk and not only the in-memory cache.
     */
    private val prefsFile: File =
        File(File(context.applicationInfo.dataDir, "shared_prefs"), "$PREFS_NAME.xml")

    /** True once a terminal role has been stored, self-host is on, or a core host is set. */
    fun isConfigured(): Boolean = prefs.contains(KEY_TERMINAL_ROLE) || selfHost() || host() != null

    /**
     * True when stored wiring is compatible with [profile].
     * Waiter accepts a null legacy role.
     */
    fun isConfiguredFor(profile: TerminalAppProfile): Boolean =
        Companion.acceptsStoredRole(
            profile = profile,
            storedRole = prefs.getString(KEY_TERMINAL_ROLE, null),
            hasHost = host() != null,
            selfHost = selfHost()
        )

    /** True for the all-in-one install that loads the in-APK UI ([SELF_HOST_UI_URL]). Unset means false. */
    fun selfHost(): Boolean =
        prefs.getBoolean(KEY_SELF_HOST, false)

    /** One of [ROLE_CASHIER_TERMINAL], [ROLE_POS], [ROLE_WAITER]. Without a stored role, a self-host
     *  install or one without a host is [ROLE_POS]; a host alone gives [ROLE_WAITER]. */
    fun terminalRole(): String =
        prefs.getString(KEY_TERMINAL_ROLE, null)
            ?: when {
                // Self-host is checked before host, so a self-host install with a leftover host
                // stays pos.
                selfHost() -> ROLE_POS
                host() != null -> ROLE_WAITER
                else -> ROLE_POS
            }

    /** The web role for the current terminal role (see [damoRoleFor]). */
    fun damoRole(): String = Companion.damoRoleFor(terminalRole())

    /** Core host or IP the tills share. Null until configured. */
    fun host(): String? = prefs.getString(KEY_HOST, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Scale serial-port device node. Default [DEFAULT_SCALE_PATH]. */
    fun scaleSerialPath(): String =
        prefs.getString(KEY_SCALE_PATH, null)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_SCALE_PATH

    /** Scale serial baud. Default [DEFAULT_SCALE_BAUD]. */
    fun scaleSerialBaud(): Int = prefs.getInt(KEY_SCALE_BAUD, DEFAULT_SCALE_BAUD)

    /** Persist the scale serial port. Null/blank path → default; a baud outside 300..230400 → default. */
    fun setScaleSerial(path: String?, baud: Int?) {
        // apply() writes asynchronously, so the values may not be on disk when this returns.
        prefs.edit()
            .putString(KEY_SCALE_PATH, path?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_SCALE_PATH)
            .putInt(KEY_SCALE_BAUD, baud?.takeIf { it in 300..230_400 } ?: DEFAULT_SCALE_BAUD)
            .apply()
    }

    /** UI port (waiter terminals hit host:uiPort). Default [DEFAULT_UI_PORT]. */
    fun uiPort(): Int = prefs.getInt(KEY_UI_PORT, DEFAULT_UI_PORT)

    /** LAN listener port. Default [DEFAULT_LAN_PORT]. */
    fun lanPort(): Int = prefs.getInt(KEY_LAN_PORT, DEFAULT_LAN_PORT)

    /** Store note (display name), or null when blank. */
    fun storeNote(): String? = prefs.getString(KEY_STORE_NOTE, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** The cloud origin saved at pairing, or null when unset. */
    fun cloudBase(): String? = prefs.getString(KEY_CLOUD_BASE, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** The server-assigned store id bound at pairing, or null when unset. */
    fun storeId(): Long? = prefs.getLong(KEY_STORE_ID, 0L).takeIf { it > 0L }

    /** Record the bound store id. Commit (not apply) so the caller knows whether the write succeeded. */
    fun setStoreId(id: Long): Boolean = prefs.edit().putLong(KEY_STORE_ID, id).commit()

    /**
     * The device bearer token saved at pairing, or null when unset. Secret: never log it.
     */
    fun licenseToken(): String? =
        prefs.getString(KEY_LICENSE_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun save(
        host: String,
        uiPort: Int?,
        lanPort: Int?,
        storeNote: String?,
        selfHost: Boolean = false,
        cloudBase: String? = null,
        licenseToken: String? = null,
        terminalRole: String? = null
    ): Boolean {
        // An unknown or missing role falls back to pos for self-host, waiter otherwise.
        val role = when {
            terminalRole == ROLE_POS || terminalRole == ROLE_WAITER ||
                terminalRole == ROLE_CASHIER_TERMINAL -> terminalRole
            selfHost -> ROLE_POS
            else -> ROLE_WAITER
        }
        // Self-host is derived from the resolved role, not from the selfHost argument.
        // Cashier-terminal with selfHost = true stores self_host = false.
        val local = role == ROLE_POS
        val normalizedHost = host.trim()
        // Only the pos role skips host validation, so a self-host save may store a blank host.
        // host() then returns null.
        if (!local && !Companion.isValidHost(normalizedHost)) return false
        val normalizedCloud = Companion.normalizeCloudBase(cloudBase)
        val normalizedToken = licenseToken?.trim()?.takeIf { it.isNotBlank() }
        // Null cloud base or token removes the key, so the read-back expects null. A blank note is
        // stored as "", but storeNote() reports null. Ports outside 1..65535 become the defaults.
        val committed = prefs.edit()
            .putString(KEY_TERMINAL_ROLE, role)
            .putBoolean(KEY_SELF_HOST, local)
            .putString(KEY_HOST, normalizedHost)
            .putInt(KEY_UI_PORT, uiPort?.takeIf { it in 1..65535 } ?: DEFAULT_UI_PORT)
            .putInt(KEY_LAN_PORT, lanPort?.takeIf { it in 1..65535 } ?: DEFAULT_LAN_PORT)
            .putString(KEY_STORE_NOTE, storeNote?.trim())
            .putString(KEY_CLOUD_BASE, normalizedCloud)
            .putString(KEY_LICENSE_TOKEN, normalizedToken)
            .commit()
        // Reads back only role, self-host, cloud base and token, in memory and on disk. Host,
        // ports and note are not rechecked, so the result vouches only for those four.
        return verifiedWrite(committed) {
            prefs.getString(KEY_TERMINAL_ROLE, null) == role &&
                prefs.getBoolean(KEY_SELF_HOST, !local) == local &&
                prefs.getString(KEY_CLOUD_BASE, null) == normalizedCloud &&
                prefs.getString(KEY_LICENSE_TOKEN, null) == normalizedToken &&
                PrefsDiskReadBack.matches(prefsFile, mapOf(
                    KEY_TERMINAL_ROLE to role,
                    KEY_SELF_HOST to local.toString(),
                    KEY_CLOUD_BASE to normalizedCloud,
                    KEY_LICENSE_TOKEN to normalizedToken
                ))
        }
    }

    /** Remove the paired license token and store id while keeping role and wiring.
     *  Commits, then re-reads the values and checks the prefs file on disk. */
    fun forgetStore(): Boolean {
        // Store id uses 0 as "absent", matching storeId(), which treats anything at or below 0 as
        // unset.
        val committed = prefs.edit().remove(KEY_LICENSE_TOKEN).remove(KEY_STORE_ID).commit()
        return verifiedWrite(committed) {
            prefs.getString(KEY_LICENSE_TOKEN, null) == null &&
                prefs.getLong(KEY_STORE_ID, 0L) == 0L &&
                PrefsDiskReadBack.matches(prefsFile, mapOf(
                    KEY_LICENSE_TOKEN to null,
                    KEY_STORE_ID to null
                ))
        }
    }

    /** Wipe all wiring so the role pick shows again. */
    fun clear() {
        // commit() so the wipe is done before returning.
        prefs.edit().clear().commit()
    }

    /**
     * The UI start URL for the shell: the in-APK UI ([SELF_HOST_UI_URL]) for self-host, otherwise
     * http://host:uiPort. Null when no host is set.
     */
    fun derivedStartUrl(): String? = when {
        // Self-host wins over any stored host.
        selfHost() -> SELF_HOST_UI_URL
        host() != null -> "http://${host()}:${uiPort()}"
        else -> null
    }

    /**
     * The LAN base URL: http://127.0.0.1:lanPort for self-host, otherwise http://host:lanPort.
     * Null when no host is set.
     */
    fun derivedLanBaseUrl(): String? = when {
        // A self-host terminal runs the core itself, so LAN calls go to loopback.
        selfHost() -> "http://127.0.0.1:${lanPort()}"
        host() != null -> "http://${host()}:${lanPort()}"
        else -> null
    }

    companion object {
        /**
         * Renaming this orphans stored wiring and changes prefsFile's path.
         */
        private const val PREFS_NAME = "pelnoza_poshost_config"
        /**
         * Key strings are persisted, and renaming one loses the stored value.
         */
        const val KEY_HOST = "core_host"
        const val KEY_TERMINAL_ROLE = "terminal_role"
        const val KEY_SELF_HOST = "self_host"
        const val KEY_UI_PORT = "ui_port"
        const val KEY_LAN_PORT = "lan_port"
        const val KEY_STORE_NOTE = "store_note"
        const val KEY_CLOUD_BASE = "cloud_base"
        const val KEY_STORE_ID = "store_id"
        const val KEY_LICENSE_TOKEN = "license_token"
        const val KEY_SCALE_PATH = "scale_serial_path"
        const val KEY_SCALE_BAUD = "scale_serial_baud"
        const val DEFAULT_SCALE_PATH = "/dev/ttyS4"
        const val DEFAULT_SCALE_BAUD = 9600
        const val DEFAULT_UI_PORT = 9200
        const val DEFAULT_LAN_PORT = 9275
        const val DEFAULT_CLOUD_BASE = "https://v6.poscloud.example"
        const val DEFAULT_CLOUD_PORT = 9090
        /** UI URL for a self-host terminal, served from the bundled assets. */
        const val SELF_HOST_UI_URL = "http://appassets.androidplatform.net/assets/posui/index.html"
        const val ROLE_CASHIER_TERMINAL = "cashier-terminal"
        const val ROLE_POS = "pos"
        const val ROLE_WAITER = "waiter"

        /** Default cloud origins that [resolveCloudBase] maps to the current default. */
        val DEFAULT_CLOUD_ALIASES = setOf(
            "https://v6.poscloud.example",
            "https://www.poscloud.example"
        )

        /** Normalizes a stored cloud base; blank, null or a default alias gives [currentDefault]. */
        fun resolveCloudBase(stored: String?, currentDefault: String = DEFAULT_CLOUD_BASE): String {
            val normalized = normalizeCloudBase(stored)?.trimEnd('/')
            return if (normalized.isNullOrBlank() || normalized in DEFAULT_CLOUD_ALIASES) {
                currentDefault
            } else {
                normalized
            }
        }

        /** Only the POS role runs the local core. */
        fun runsLocalCoreForRole(role: String): Boolean = role == ROLE_POS

        /** Whether stored wiring is usable by the launcher named by [profile]. */
        fun acceptsStoredRole(
            profile: TerminalAppProfile,
            storedRole: String?,
            hasHost: Boolean,
            selfHost: Boolean
        ): Boolean = when (profile) {
            // A cashier launcher needs no host. Self-host or a stored pos role is enough.
            TerminalAppProfile.CASHIER -> selfHost || storedRole == ROLE_POS
            TerminalAppProfile.WAITER ->
                hasHost && (storedRole ?: ROLE_WAITER) == ROLE_WAITER
            TerminalAppProfile.CASHIER_TERMINAL ->
                hasHost && storedRole == ROLE_CASHIER_TERMINAL
        }

        /** True only when the commit succeeded and [readBackMatches] confirms the stored values;
         *  an exception while reading back counts as failure. */
        internal fun verifiedWrite(
            committed: Boolean,
            readBackMatches: () -> Boolean
        ): Boolean = committed && try {
            // A read-back that throws, such as a disk read error, makes the write count as failed.
            readBackMatches()
        } catch (_: Exception) {
            false
        }

        /** Maps a terminal role to the web role; anything but waiter and cashier-terminal is cashier. */
        fun damoRoleFor(role: String): String = when (role) {
            ROLE_WAITER -> "waiter"
            ROLE_CASHIER_TERMINAL -> ROLE_CASHIER_TERMINAL
            else -> "cashier"
        }

        /**
         * Normalise an operator-entered host: trim, turn ideographic/fullwidth dots and commas into
         * '.', drop all whitespace and convert fullwidth digits, so `２０３.０.１１３.５` becomes
         * `203.0.113.5`. No scheme is added.
         */
        fun normalizeHostInput(raw: String): String = raw.trim()
            .replace('\u3002', '.')
            .replace('\uFF0E', '.')
            .replace('\uFF61', '.')
            .replace(',', '.')
            .replace('\uFF0C', '.')
            .replace(Regex("[\\s\u3000]+"), "")
            .map { if (it in '\uFF10'..'\uFF19') it - 0xFEE0 else it }
            .joinToString("")

        /**
         * Host or IPv4 made of letters, digits, dots and hyphens, without a leading or trailing dot
         * or a leading hyphen.
         */
        fun isValidHost(host: String): Boolean {
            val h = host.trim()
            if (h.isEmpty()) return false
            // Rejecting ':' makes "host:port" invalid, so ports go only in uiPort/lanPort.
            // Underscores and non-ASCII letters also fail.
            return !(h.contains(" ") || h.contains("/") || h.contains(":")) &&
                h.matches(Regex("^[A-Za-z0-9.-]+$")) &&
                !h.startsWith(".") && !h.endsWith(".") && !h.startsWith("-")
        }

        /**
         * Converts fullwidth ASCII and ideographic spaces to ASCII, trims, and lowercases an
         * http(s) scheme; the rest is kept as entered. Null when null or blank.
         */
        fun normalizeCloudBase(raw: String?): String? {
            val trimmed = raw
                ?.map {
                    // FF01..FF5E minus 0xFEE0 maps fullwidth to ASCII 0x21..0x7E. For example, 'ｈ'
                    // (FF48) becomes 'h' (0x68).
                    when (it) {
                        '\u3000' -> ' '
                        in '\uFF01'..'\uFF5E' -> it - 0xFEE0
                        else -> it
                    }
                }
                ?.joinToString("")
                ?.trim()
                ?.takeIf { it.isNotEmpty() } ?: return null
            // Input without an http(s) scheme is returned unchanged. isValidCloudBase then rejects
            // it because URI.scheme is null.
            val scheme = Regex("^https?://", RegexOption.IGNORE_CASE).find(trimmed) ?: return trimmed
            return scheme.value.lowercase() + trimmed.substring(scheme.range.last + 1)
        }

        /**
         * True for a normalized http(s) URL with a host and no user info.
         */
        fun isValidCloudBase(raw: String?): Boolean {
            val trimmed = normalizeCloudBase(raw) ?: return false
            return try {
                // URI throws URISyntaxException on malformed input. host is null when the
                // authority is missing or not a valid server name.
                val uri = java.net.URI(trimmed)
                val scheme = uri.scheme?.lowercase()
                (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank() &&
                    uri.userInfo == null
            } catch (_: Exception) {
                false
            }
        }
    }
}
