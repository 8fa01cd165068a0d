package com.pelnoza.poshost

/** The launcher: the host shell with the profile of the package the app runs as. */
class MainActivity : BaseHostActivity() {
    override val terminalAppProfile: TerminalAppProfile by lazy { terminalProfileFor(packageName) }

    override val localCoreRuntime: LocalCoreRuntime? by lazy {
        if (terminalAppProfile.runsLocalCore) CashierLocalCoreRuntime else null
    }
}

/** A waiter package of any [AppFamily] runs as the waiter; every other package as the cashier. */
fun terminalProfileFor(packageName: String): TerminalAppProfile =
    if (AppFamily.entries.any { it.waiterPackage == packageName }) TerminalAppProfile.WAITER
    else TerminalAppProfile.CASHIER
