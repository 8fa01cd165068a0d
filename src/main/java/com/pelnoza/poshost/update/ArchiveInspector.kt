package com.pelnoza.poshost.update

import java.io.File

/** Reads the identity of a downloaded package archive. */
interface ArchiveInspector {
    /** Throws when [file] is not a readable, signed package archive. */
    fun inspect(file: File): InspectedArchive
}

/** Package name, version code and signer (SHA-256 of the certificate, lowercase hex) of an archive. */
data class InspectedArchive(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String,
)
