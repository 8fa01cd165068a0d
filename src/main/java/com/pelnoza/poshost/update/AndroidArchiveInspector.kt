package com.pelnoza.poshost.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Reads archives and the installed app through PackageManager. The signer is
 * the SHA-256 of the first signing certificate, in lowercase hex.
 */
class AndroidArchiveInspector(context: Context) : ArchiveInspector {
    private val app = context.applicationContext
    private val packageManager get() = app.packageManager

    override fun inspect(file: File): InspectedArchive {
        val info = packageManager.getPackageArchiveInfo(file.absolutePath, SIGNER_FLAGS)
            ?: throw IllegalArgumentException("unreadable package archive")
        return InspectedArchive(
            packageName = info.packageName,
            versionCode = versionCodeOf(info),
            signerSha256 = signerOf(info),
        )
    }

    /** The signer of this installed app; throws when it cannot be read. */
    fun installedSignerSha256(): String =
        signerOf(packageManager.getPackageInfo(app.packageName, SIGNER_FLAGS))

    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }

    @Suppress("DEPRECATION")
    private fun signerOf(info: PackageInfo): String {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        val certificate = signatures?.firstOrNull()?.toByteArray()
            ?: throw IllegalStateException("no signing certificate for ${info.packageName}")
        return MessageDigest.getInstance("SHA-256").digest(certificate)
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {
        @Suppress("DEPRECATION")
        val SIGNER_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
    }
}
