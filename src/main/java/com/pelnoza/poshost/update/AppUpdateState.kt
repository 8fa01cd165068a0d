package com.pelnoza.poshost.update

import java.io.File

/** Where the updater stands, as reported to the page. */
sealed class AppUpdateState {
    /** Nothing checked yet. */
    object Idle : AppUpdateState()

    data class UpToDate(val channel: TerminalChannel, val entry: UpdateEntry) : AppUpdateState()

    data class Available(val channel: TerminalChannel, val entry: UpdateEntry) : AppUpdateState()

    /** [bytes] of the package are on disk so far. */
    data class Downloading(val entry: UpdateEntry, val bytes: Long) : AppUpdateState()

    /** [apk] passed the size, hash, package, version and signer checks. */
    data class Verified(val entry: UpdateEntry, val apk: File) : AppUpdateState()

    data class Failed(val reason: UpdateFailure, val detail: String = "") : AppUpdateState()
}

/** What to do with a staged package. */
enum class InstallAction {
    REJECT_UNVERIFIED,
    LAUNCH_INSTALLER,
    REQUEST_PERMISSION,
}

/** What [ApkInstaller.launch] did. */
sealed class InstallLaunchResult {
    /** The package installer was started with the package. */
    object InstallerLaunched : InstallLaunchResult()

    /** The "install unknown apps" settings screen was opened instead. */
    object PermissionRequired : InstallLaunchResult()

    /** The package was not verified, or changed on disk since. */
    object Rejected : InstallLaunchResult()
}
