package com.pelnoza.poshost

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
        // Returns 0 (landscape) for any role other than "waiter". Waiters get 10 (full sensor) on
        // v7 tablets and 1 (portrait) otherwise.
        if (damoRole != "waiter") return 0
        return if (
            isV7Package(packageName) &&
            smallestWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP
        ) {
            10
        } else {
            1
        }
    }
}
