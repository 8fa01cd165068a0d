/*
 * Maps an update state to an install action: anything not Verified, or whose staged file no longer
 * matches the entry's size and SHA-256, is rejected; otherwise the caller's permission flag picks
 * between launching the installer and requesting permission.
 */
package com.pelnoza.poshost.update

import java.io.File
import java.security.MessageDigest

/**
 * Decides the install flow for a staged package. The package's size and hash
 * are re-checked against the verified metadata before any installer handoff.
 */
object ApkInstallPolicy {

    fun decide(state: AppUpdateState, canInstallPackages: Boolean): InstallAction {
        val verified = state as? AppUpdateState.Verified
            ?: return InstallAction.REJECT_UNVERIFIED
        if (!isIntact(verified.apk, verified.entry)) return InstallAction.REJECT_UNVERIFIED
        return if (canInstallPackages) InstallAction.LAUNCH_INSTALLER
        else InstallAction.REQUEST_PERMISSION
    }

    private fun isIntact(file: File, entry: UpdateEntry): Boolean {
        return try {
            // Size is compared first, so a missing, truncated or grown file is rejected without
            // being hashed.
            if (!file.isFile || file.length() != entry.size) return false
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Lowercase hex compared case-sensitively with entry.sha256; any I/O error is caught
            // below and yields false, so decide() rejects.
            digest.digest().joinToString("") { "%02x".format(it) } == entry.sha256
        } catch (failure: Exception) {
            false
        }
    }
}
