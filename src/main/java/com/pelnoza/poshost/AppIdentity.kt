package com.pelnoza.poshost

import android.content.Context
import android.os.Build
import android.system.Os

/**
 * Connection identity reported in the core `app` registry field.
 */
data class AppIdentity(
    val family: AppFamily,
    val versionName: String,
    val versionCode: Long,
    /** Short git commit of the build. */
    val commit: String,
) {
    /** Version segment as reported to the core, limited to 32 characters. */
    val registryVersion: String
        get() = family.display(versionName).take(32)

    /** Full human label for the connect screen. V6 reports the bare core `versionName`. */
    val label: String
        get() = if (family == AppFamily.V6) versionName
        else "${family.display(versionName)} ($versionCode${if (commit.isNotBlank()) ", $commit" else ""})"

    companion object {
        /** Pure constructor that does not touch the package manager. */
        fun of(packageName: String, versionName: String, versionCode: Long, commit: String = "30c33fd") =
            AppIdentity(AppFamily.fromPackage(packageName), versionName, versionCode, commit)

        /** Snapshot of the running package's identity (cheap PackageManager lookup). */
        fun read(context: Context): AppIdentity {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode only exists from API 28; older releases expose only the int
            // versionCode, which is widened to Long.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            // A null versionName becomes "", and commit takes the default from of().
            return of(context.packageName, info.versionName ?: "", code)
        }

        /**
         * Expose the host identity to the core as the `PELNOZA_APP_VERSION` / `PELNOZA_APP_FAMILY`
         * environment variables.
         *
         * Uses the C `setenv` via [Os] rather than `System.setProperty`, so that native `getenv`
         * sees the values. V6 is left untouched. Never throws.
         */
        fun exportToCoreEnv(context: Context) {
            // Any failure, whether in the package lookup or in setenv, is swallowed so that
            // callers are never interrupted.
            try {
                val id = read(context)
                if (id.family != AppFamily.V6) {
                    // The overwrite flag true replaces any value already set in the process
                    // environment.
                    Os.setenv("PELNOZA_APP_VERSION", id.registryVersion, true)
                    Os.setenv("PELNOZA_APP_FAMILY", id.family.wire, true)
                }
            } catch (_: Throwable) {
            }
        }
    }
}
