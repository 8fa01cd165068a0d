package com.pelnoza.poshost

import org.json.JSONObject

/**
 * Pure decision logic for the device-config handshake.
 *
 * The runtime reads its config from localStorage. A device stores the role, the LAN origin
 * and the local-mode markers there; this object plans the alignment and builds the scripts
 * that read and apply it.
 */
object RuntimeConfigInjection {

    const val KEY_ROLE = "damoRole"

    /** LAN origin the runtime mounts its client from. */
    const val KEY_LAN_BASE = "pelnoza_lan_base_url"

    /** Local-mode marker. */
    const val KEY_LOCAL_MODE = "damoLocalMode"

    /** Second local-mode marker. */
    const val KEY_LAN_MODE = "pelnoza_lan_mode"

    /** Everything this module may write; exactly what a role switch must realign. */
    val DERIVED_KEYS: List<String> =
        listOf(KEY_ROLE, KEY_LAN_BASE, KEY_LOCAL_MODE, KEY_LAN_MODE)

    /** What the WebView must hold once the handshake has aligned it. */
    data class Desired(val role: String, val lanBaseUrl: String?, val localMode: Boolean) {
        // In LAN mode lanBaseUrl may be null; it is only required when localMode is true.
        init {
            require(role.isNotBlank()) { "role must not be blank" }
            if (localMode) {
                require(!lanBaseUrl.isNullOrBlank()) { "local mode needs a lan base" }
            }
        }
    }

    /**
     * @param clearKeys keys to remove first.
     * @param write keys/values to set. NEVER `damoLocalMode` when it must be absent.
     * @param reload whether a WebView reload is needed at all.
     */
    data class Plan(
        val clearKeys: List<String>,
        val write: Map<String, String>,
        val reload: Boolean,
    ) {
        /**
         * plan() returns either nothing to do or all three of clear, write and reload set.
         */
        val changed: Boolean get() = clearKeys.isNotEmpty() || write.isNotEmpty() || reload
    }

    /**
     * Plan the alignment of [stored] (current localStorage) with [desired].
     *
     * Exclusivity: local mode is only expressed by *having* [KEY_LAN_BASE] + the two local
     * mode markers; LAN mode is only expressed by *not having* the local markers and having
     * [KEY_ROLE]. So when `desired.localMode` is false we CLEAR both local markers but never
     * invent a `pelnoza_lan_base_url` out of thin air.
     *
     * Clears and rewrites all derived keys (and reloads) when any of them differs.
     */
    fun plan(desired: Desired, stored: Map<String, String?>): Plan {
        val want = linkedMapOf<String, String>(KEY_ROLE to desired.role)
        if (desired.localMode) {
            // Desired's init requires a non-blank base whenever localMode is true, so this
            // assertion holds.
            want[KEY_LAN_BASE] = desired.lanBaseUrl!!
            want[KEY_LOCAL_MODE] = "1"
            want[KEY_LAN_MODE] = "1"
        }

        // Absent and empty compare equal, so a stored "" counts as missing. In LAN mode want has
        // only the role, so any stored local key forces a realign. For example, stored {damoRole:
        // "client", damoLocalMode: "1"} against a non-local "client" clears all four keys, writes
        // only the role and reloads.
        val anyChanged = DERIVED_KEYS.any { key ->
            (stored[key] ?: "") != (want[key] ?: "")
        }
        if (!anyChanged) {
            // Already aligned; don't churn the WebView or storage.
            return Plan(clearKeys = emptyList(), write = emptyMap(), reload = false)
        }
        // Every derived key is removed before writing, so a key missing from want ends up absent
        // rather than keeping its old value.
        return Plan(
            clearKeys = DERIVED_KEYS.toList(),
            write = LinkedHashMap(want),
            reload = true,
        )
    }

    /** JS that returns the derived keys (null when absent) as a JSON string. */
    fun readScript(): String {
        // Each key is quoted into a valid JS string literal.
        val keys = DERIVED_KEYS.joinToString(",") { JSONObject.quote(it) }
        return "(function(){try{var k=[$keys],o={};" +
            "for(var i=0;i<k.length;i++){o[k[i]]=localStorage.getItem(k[i]);}" +
            "return JSON.stringify(o);}catch(e){return null;}})()"
    }

    /**
     * JS that applies [plan] and sets the host LAN base global from [hostLanBase], or
     * deletes it when [hostLanBase] is null or blank. Fires `pelnoza-runtime-config` afterwards.
     */
    fun applyScript(plan: Plan, hostLanBase: String?): String {
        val sb = StringBuilder("(function(){try{")
        // Removals are emitted before the setItem calls, so a key in both lists ends up with the
        // new value.
        for (k in plan.clearKeys) sb.append("localStorage.removeItem(").append(JSONObject.quote(k)).append(");")
        for ((k, v) in plan.write) {
            sb.append("localStorage.setItem(").append(JSONObject.quote(k)).append(",").append(JSONObject.quote(v)).append(");")
        }
        if (hostLanBase.isNullOrBlank()) {
            sb.append("try{delete window.__PELNOZA_HOST_LAN_BASE__;}catch(e){}")
        } else {
            sb.append("window.__PELNOZA_HOST_LAN_BASE__=")
                .append(JSONObject.quote(hostLanBase))
                .append(";")
        }
        // The event fires only when every storage call before it succeeded; any exception skips it
        // without a report.
        sb.append("window.dispatchEvent(new Event('pelnoza-runtime-config'));}catch(e){}})()")
        return sb.toString()
    }

    /**
     * JS that stores [base] as the LAN base and host global. It does not clear the role or
     * local markers.
     */
    fun baseSyncScript(base: String): String =
        "(function(){try{localStorage.setItem(${JSONObject.quote(KEY_LAN_BASE)},${JSONObject.quote(base)});" +
            "window.__PELNOZA_HOST_LAN_BASE__=${JSONObject.quote(base)};}catch(e){}})()"

    fun localCoreBase(lanPort: Int): String {
        require(lanPort in 1..65535) { "lan port out of range" }
        return "http://127.0.0.1:$lanPort"
    }

    fun clientCoreBase(host: String, lanPort: Int): String {
        require(ConfigStore.isValidHost(host)) { "invalid core host" }
        require(lanPort in 1..65535) { "lan port out of range" }
        return "http://${host.trim()}:$lanPort"
    }
}
