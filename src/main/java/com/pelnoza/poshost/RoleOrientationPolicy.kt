package com.pelnoza.poshost

import android.content.pm.ActivityInfo

object RoleOrientationPolicy {
    const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    fun isV7Package(packageName: String): Boolean = packageName.startsWith("com.pelnoza.v7.")

    /**
     * Returns an Android requestedOrientation value as a plain int.
     */
    fun requested(
        damoRole: String,
        packageName: String,
        smallestWidthDp: Int
    ): Int {
        // Returns landscape for any role other than "waiter". Waiters get full sensor on v7
        // tablets and portrait otherwise.
        if (damoRole != "waiter") return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        return if (
            isV7Package(packageName) &&
            smallestWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP
        ) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
