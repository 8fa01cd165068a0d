/*
 * Drives the app update lifecycle through one published state. check() and fetchAndCheck() parse
 * the manifest and set Available, UpToDate or Failed, and they reuse an already verified package
 * whose bytes still match. stage() downloads into a .part file and checks its size, SHA-256,
 * package name, version code and signer. Only after all of these pass does it rename the file to
 * its final name and publish Verified. Every step writes its outcome to state, a check never
 * replaces a running download, and the staging flag lets only one stage() run at a time.
 */
package com.pelnoza.poshost.update

import com.pelnoza.poshost.AppFamily
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Store-mode updater: reads the release manifest, downloads through the
 * injected transport, and verifies every candidate package before reporting
 * it as verified.
 */
class AppUpdateManager(
    cacheDir: File,
    private val transport: UpdateTransport,
    private val archiveInspector: ArchiveInspector,
    private val expectedPackageName: String = "com.pelnoza.poshost",
    private val origins: UpdateOriginPolicy = UpdateOriginPolicy.PRODUCTION,
) {
    /**
     * Holds both final packages and .part files; stageLocked() deletes any .part file other than
     * the one it is writing.
     */
    private val updateDir = File(cacheDir, "app-update")

    /**
     * Volatile so readers on other threads see the latest value, including Downloading progress
     * written from the transport callback.
     */
    @Volatile
    var state: AppUpdateState = AppUpdateState.Idle
        private set

    /** At most one download at a time: a second tap cannot race a second writer. */
    private val staging = AtomicBoolean(false)

    /**
     * The name depends only on role and version code. An entry whose fileName contains "waiter" at
     * version 42 becomes waiter-42.apk, and any other name becomes cashier-42.apk.
     * recoverVerified() and stageLocked() both rely on this name.
     */
    private fun fileNameOf(entry: UpdateEntry): String {
        val role = if (entry.fileName.contains("waiter")) "waiter" else "cashier"
        return "$role-${entry.versionCode}.apk"
    }

    /**
     * Reuses a package left by an earlier stage() if it still matches the
     * entry's recorded size and hash.
     */
    private fun recoverVerified(entry: UpdateEntry): AppUpdateState.Verified? {
        val file = File(updateDir, fileNameOf(entry))
        // A cheap size check comes before hashing; a missing or differently sized file means there
        // is nothing to recover.
        if (!file.isFile || file.length() != entry.size) return null
        if (sha256(file) != entry.sha256) return null
        UpdateLog.i("recovered verified package from disk version=${entry.versionCode}")
        return AppUpdateState.Verified(entry, file)
    }

    fun check(
        manifestRaw: String,
        role: String,
        installedVersionCode: Long,
    ): AppUpdateState {
        val current = state
        // A check during a download returns the Downloading state untouched, so progress is not
        // overwritten.
        if (current is AppUpdateState.Downloading) return current
        state = try {
            val manifest = UpdateManifest.parse(
                manifestRaw,
                origins,
                AppFamily.fromPackage(expectedPackageName),
            )
            val channel = TerminalChannel.fromRole(role)
            val entry = manifest.entry(channel)
            // Thrown so that the catch below reports it as MANIFEST_INVALID.
            if (entry.packageName != expectedPackageName) {
                throw IllegalArgumentException("package mismatch")
            }
            // The existing Verified package is kept only if it is still newer than the installed
            // version, matches the manifest's version and hash, and its file still hashes to that
            // value. For example, installed 41 with verified and manifest both at 42 and the same
            // hash keeps it.
            if (
                current is AppUpdateState.Verified &&
                installedVersionCode < entry.versionCode &&
                current.entry.versionCode == entry.versionCode &&
                current.entry.sha256 == entry.sha256 &&
                current.apk.isFile &&
                current.apk.length() == entry.size &&
                sha256(current.apk) == entry.sha256
            ) {
                UpdateLog.i(
                    "check installed=$installedVersionCode -> ${describe(current)} (kept the verified package)",
                )
                state = current
                return current
            }
            // For Available, a matching package already on disk is promoted straight to Verified,
            // so no download is needed.
            when (val decision = manifest.decide(channel, installedVersionCode)) {
                is UpdateDecision.Available ->
                    recoverVerified(decision.entry)
                        ?: AppUpdateState.Available(channel, decision.entry)
                is UpdateDecision.UpToDate -> AppUpdateState.UpToDate(channel, decision.entry)
                is UpdateDecision.DowngradeRefused ->
                    AppUpdateState.Failed(UpdateFailure.DOWNGRADE_REFUSED)
            }
        } catch (failure: Exception) {
            // Any parse, channel, lookup or hashing error ends up here; a null message becomes an
            // empty detail.
            AppUpdateState.Failed(UpdateFailure.MANIFEST_INVALID, failure.message ?: "")
        }
        UpdateLog.i("check installed=$installedVersionCode -> ${describe(state)}")
        return state
    }

    /** Fetch the manifest, then decide. A fetch failure is reported as a network failure. */
    fun fetchAndCheck(
        manifestUrl: String,
        role: String,
        installedVersionCode: Long,
    ): AppUpdateState {
        val raw = try {
            transport.fetchText(manifestUrl, maxBytes = 128 * 1024)
        } catch (failure: Exception) {
            // As in check(), a running download is never replaced.
            if (state is AppUpdateState.Downloading) return state
            state = AppUpdateState.Failed(UpdateFailure.NETWORK, failure.message ?: "")
            UpdateLog.w("manifest fetch failed: ${failure.javaClass.simpleName} ${(failure.message ?: "").take(120)}")
            return state
        }
        return check(raw, role, installedVersionCode)
    }

    /**
     * Download → size → hash → archive identity → signer. Only the fully
     * verified file is renamed into its final name, so nothing can hand a
     * partial file to the package installer. Up to three download attempts,
     * then the failure is reported in [state].
     */
    fun stage(entry: UpdateEntry, installedSignerSha256: String): AppUpdateState {
        // compareAndSet checks and claims in one atomic step; a losing caller gets the current
        // state instead of becoming a second writer to the same .part file.
        if (!staging.compareAndSet(false, true)) {
            UpdateLog.w("stage ignored: a download is already running")
            return state
        }
        try {
            return stageLocked(entry, installedSignerSha256)
        } finally {
            // Released in finally so that a thrown error cannot leave staging claimed.
            staging.set(false)
        }
    }

    private fun stageLocked(entry: UpdateEntry, installedSignerSha256: String): AppUpdateState {
        recoverVerified(entry)?.let {
            state = it
            return it
        }
        UpdateLog.i("download start version=${entry.versionCode} size=${entry.size}")
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            state = AppUpdateState.Failed(UpdateFailure.STORAGE, "cannot create update directory")
            return state
        }
        val finalFile = File(updateDir, fileNameOf(entry))
        val partial = File(updateDir, fileNameOf(entry) + ".part")
        // One download at a time means any other .part file is an orphan.
        updateDir.listFiles()
            ?.filter { it.name.endsWith(".part") && it != partial }
            ?.forEach { it.delete() }
        // A .part longer than the expected size is deleted. A .part of exactly entry.size skips
        // the download and goes straight to verification.
        if (partial.length() > entry.size) partial.delete()

        try {
            if (partial.length() != entry.size) {
                var lastError: Exception? = null
                for (attempt in 0 until 3) {
                    try {
                        transport.download(entry.url, partial) { downloaded ->
                            state = AppUpdateState.Downloading(entry, downloaded)
                        }
                        // Clearing lastError marks success, so the rethrow below is skipped.
                        lastError = null
                        break
                    } catch (error: Exception) {
                        lastError = error
                        // Backoff between attempts is 500 ms after the first failure and 1000 ms
                        // after the second; there is no sleep after the third.
                        if (attempt < 2) Thread.sleep(500L shl attempt)
                    }
                }
                // The last attempt's error propagates to the outer catch and is reported as
                // NETWORK.
                lastError?.let { throw it }
            }
            // Each verification failure deletes the .part file, so the next stage() downloads from
            // scratch.
            if (partial.length() != entry.size) return failAndDelete(partial, UpdateFailure.SIZE_MISMATCH)
            if (sha256(partial) != entry.sha256) return failAndDelete(partial, UpdateFailure.HASH_MISMATCH)

            val inspected = archiveInspector.inspect(partial)
            if (inspected.packageName != expectedPackageName) {
                return failAndDelete(partial, UpdateFailure.PACKAGE_MISMATCH)
            }
            // The archive's own version code must equal the manifest's, so a file whose hash
            // matches but which reports another version is still refused.
            if (inspected.versionCode != entry.versionCode) {
                return failAndDelete(partial, UpdateFailure.VERSION_MISMATCH)
            }
            // The package must carry the installed app's signer; anything else
            // is rejected, never staged.
            if (!inspected.signerSha256.equals(installedSignerSha256, ignoreCase = true)) {
                return failAndDelete(partial, UpdateFailure.SIGNER_MISMATCH)
            }

            // An existing final file is removed first because renameTo can fail when the target
            // exists.
            if (finalFile.exists() && !finalFile.delete()) {
                return failAndDelete(partial, UpdateFailure.STORAGE)
            }
            if (!partial.renameTo(finalFile)) return failAndDelete(partial, UpdateFailure.STORAGE)
            UpdateLog.i("download verified version=${entry.versionCode}")
            val verified = AppUpdateState.Verified(entry, finalFile)
            state = verified
            return verified
        } catch (failure: Exception) {
            UpdateLog.w("download failed: ${failure.javaClass.simpleName} ${(failure.message ?: "").take(120)}")
            // Exceptions from hashing, inspection or file handling inside the try are also
            // reported here as NETWORK.
            state = AppUpdateState.Failed(UpdateFailure.NETWORK, failure.message ?: "")
            return state
        }
    }

    /**
     * Sets state as well as returning the Failed value, so the return value and state always
     * agree.
     */
    private fun failAndDelete(partial: File, reason: UpdateFailure): AppUpdateState.Failed {
        partial.delete()
        UpdateLog.w("download rejected: $reason")
        return AppUpdateState.Failed(reason).also { state = it }
    }

    /** Short log form of a state: reason and truncated detail only. */
    private fun describe(current: AppUpdateState): String = when (current) {
        is AppUpdateState.Available -> "available ${current.entry.versionCode}"
        is AppUpdateState.Verified -> "verified ${current.entry.versionCode}"
        is AppUpdateState.Downloading -> "downloading ${current.entry.versionCode}"
        is AppUpdateState.Failed -> "failed ${current.reason} ${current.detail.take(80)}"
        is AppUpdateState.UpToDate -> "up_to_date ${current.entry.versionCode}"
        AppUpdateState.Idle -> "idle"
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex. I/O errors are not caught here,
     * so they go to the caller's try block.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
