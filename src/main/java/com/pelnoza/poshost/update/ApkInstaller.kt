package com.pelnoza.poshost.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider

/**
 * Hands a verified package off to the OS package installer, or opens the
 * "install unknown apps" settings when that permission is missing.
 */
class ApkInstaller(private val activity: Activity) {

    fun launch(state: AppUpdateState): InstallLaunchResult {
        val verified = state as? AppUpdateState.Verified
            ?: return InstallLaunchResult.Rejected
        // Before Android O there is no per-app unknown-sources permission, so installing counts as
        // allowed.
        val canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()
        // The policy re-hashes the file even though the state is already Verified.
        val decision = ApkInstallPolicy.decide(verified, canInstallPackages = canInstall)
        UpdateLog.i(
            "install version=${verified.entry.versionCode} canInstallPackages=$canInstall -> $decision"
        )
        return when (decision) {
            InstallAction.REQUEST_PERMISSION -> {
                // Only the settings screen for this app opens; no installer starts, so launch has
                // to run again after the permission is granted.
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
                InstallLaunchResult.PermissionRequired
            }
            InstallAction.LAUNCH_INSTALLER -> {
                // getUriForFile throws if no provider with this authority covers the file's
                // directory.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.updates",
                    verified.apk,
                )
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The read grant lets the installer open the content URI; NEW_TASK starts
                        // it in its own task.
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                    },
                )
                InstallLaunchResult.InstallerLaunched
            }
            // The on-disk package no longer matches the verified metadata: reject
            // and force re-verification rather than hand off a modified file.
            InstallAction.REJECT_UNVERIFIED -> InstallLaunchResult.Rejected
        }
    }
}
