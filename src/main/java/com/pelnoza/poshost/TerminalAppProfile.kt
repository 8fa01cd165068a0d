/*
 * Enumerates terminal profiles, each pairing a role string with a flag; only CASHIER runs a local
 * core.
 */
package com.pelnoza.poshost

enum class TerminalAppProfile(
    val damoRole: String,
    val runsLocalCore: Boolean,
) {
    CASHIER(damoRole = "cashier", runsLocalCore = true),
    CASHIER_TERMINAL(damoRole = "cashier-terminal", runsLocalCore = false),
    WAITER(damoRole = "waiter", runsLocalCore = false),
}
