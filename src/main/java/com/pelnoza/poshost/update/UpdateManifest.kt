/*
 * Parses and validates a JSON update manifest and decides, per terminal channel, whether its entry
 * is newer than the installed build. parse checks size, schema, family and the top-level package.
 * It then builds one UpdateEntry per TerminalChannel through parseEntry, which throws on any
 * missing or invalid field. decide compares versionCode only.
 */
package com.pelnoza.poshost.update

import com.pelnoza.poshost.AppFamily
import java.net.URI
import org.json.JSONObject

data class UpdateManifest(
    val packageName: String,
    val publishedAt: String,
    private val channels: Map<TerminalChannel, UpdateEntry>,
) {
    /**
     * getValue throws if the channel is absent, but a manifest built by parse holds every
     * TerminalChannel.
     */
    fun entry(channel: TerminalChannel): UpdateEntry = channels.getValue(channel)

    fun decide(channel: TerminalChannel, installedVersionCode: Long): UpdateDecision {
        val entry = entry(channel)
        return when {
            // Example: with 41 installed, entry 42 gives Available, 41 gives UpToDate and 40 gives
            // DowngradeRefused.
            entry.versionCode > installedVersionCode -> UpdateDecision.Available(entry)
            entry.versionCode == installedVersionCode -> UpdateDecision.UpToDate(entry)
            else -> UpdateDecision.DowngradeRefused(entry)
        }
    }

    companion object {
        private val SHA256 = Regex("^[0-9a-f]{64}$")

        fun parse(
            raw: String,
            origins: UpdateOriginPolicy = UpdateOriginPolicy.PRODUCTION,
            family: AppFamily = AppFamily.V6,
        ): UpdateManifest {
            // The limit is on UTF-8 bytes, not characters, so multi-byte text reaches 128 KiB
            // sooner.
            require(raw.toByteArray(Charsets.UTF_8).size <= 128 * 1024) { "manifest too large" }
            val root = JSONObject(raw)
            require(root.getInt("schemaVersion") == 1) { "unsupported schema" }
            // A manifest without family is read as V6, and an unknown family string fails here.
            val manifestFamily = if (root.has("family")) {
                requireNotNull(AppFamily.fromWire(root.getString("family"))) { "family mismatch" }
            } else {
                AppFamily.V6
            }
            require(manifestFamily == family) { "family mismatch" }
            val packageName = root.getString("packageName")
            require(packageName == family.cashierPackage) { "package mismatch" }
            val channelJson = root.getJSONObject("channels")
            // Every channel must be present, because a missing one makes getJSONObject throw
            // JSONException.
            val channels = TerminalChannel.entries.associateWith { channel ->
                parseEntry(channelJson.getJSONObject(channel.wireName), packageName, origins, family)
            }
            return UpdateManifest(packageName, root.getString("publishedAt"), channels)
        }

        private fun parseEntry(
            json: JSONObject,
            defaultPackageName: String,
            origins: UpdateOriginPolicy,
            family: AppFamily,
        ): UpdateEntry {
            // An entry may name its own package, defaulting to the top-level one, but it must
            // still be in family.packages.
            val packageName = json.optString("packageName", defaultPackageName).trim()
            val versionCode = json.getLong("versionCode")
            val versionName = json.getString("versionName").trim()
            val url = json.getString("url").trim()
            val size = json.getLong("size")
            val sha256 = json.getString("sha256").trim()
            val notes = json.getJSONObject("notes").let {
                UpdateNotes(
                    th = it.getString("th").trim(),
                    en = it.getString("en").trim(),
                    zh = it.getString("zh").trim(),
                )
            }
            require(versionCode > 0) { "invalid versionCode" }
            // V7 manifests also need versionCode at or above the V7 floor, while other families
            // need only a positive code.
            require(family != AppFamily.V7 || versionCode >= AppFamily.V7_VERSION_CODE_FLOOR) {
                "versionCode below the V7 sequence"
            }
            require(packageName in family.packages) { "package mismatch" }
            require(versionName.isNotEmpty() && versionName.length <= 80) { "invalid versionName" }
            val uri = URI(url)
            require(origins.isAllowed(url)) { "unsafe update URL" }
            // Only the path is checked, so a query string after ".apk" does not fail this.
            require(uri.path.endsWith(".apk")) { "update URL is not APK" }
            require(size > 0) { "invalid size" }
            // Only 64 lowercase hex characters pass, so uppercase digests are rejected.
            require(SHA256.matches(sha256)) { "invalid sha256" }
            listOf(notes.th, notes.en, notes.zh).forEach {
                require(it.length <= 2_000) { "release note too long" }
            }
            return UpdateEntry(
                packageName = packageName,
                versionCode = versionCode,
                versionName = versionName,
                url = url,
                size = size,
                sha256 = sha256,
                required = json.getBoolean("required"),
                notes = notes,
            )
        }
    }
}
