package com.pelnoza.poshost.update

import java.net.URI

/** One channel's release in the update manifest. */
data class UpdateEntry(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val size: Long,
    /** Lowercase hex SHA-256 of the package file. */
    val sha256: String,
    val required: Boolean,
    val notes: UpdateNotes,
) {
    /** The last path segment of [url], e.g. "pos-waiter.apk". */
    val fileName: String get() = URI(url).path.orEmpty().substringAfterLast('/')
}

/** Release notes in Thai, English and Chinese. */
data class UpdateNotes(
    val th: String,
    val en: String,
    val zh: String,
)

/** How a manifest entry compares with the installed version. */
sealed class UpdateDecision {
    abstract val entry: UpdateEntry

    /** The entry is newer than the installed version. */
    data class Available(override val entry: UpdateEntry) : UpdateDecision()

    /** The entry has the installed version code. */
    data class UpToDate(override val entry: UpdateEntry) : UpdateDecision()

    /** The entry is older than the installed version and is never installed. */
    data class DowngradeRefused(override val entry: UpdateEntry) : UpdateDecision()
}

/** The manifest's update channels; [wireName] is the channel key in the manifest. */
enum class TerminalChannel(val wireName: String) {
    CASHIER("cashier"),
    WAITER("waiter"),
    ;

    companion object {
        /** The channel of a web role; any other role throws. */
        fun fromRole(role: String): TerminalChannel = when (role) {
            "cashier", "cashier-terminal" -> CASHIER
            "waiter" -> WAITER
            else -> throw IllegalArgumentException("no update channel for role $role")
        }
    }
}
