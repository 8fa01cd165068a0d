package com.pelnoza.poshost

/** The native setup screen, with the profile of the package the app runs as. */
class ConfigActivity : BaseConfigActivity() {
    override val terminalAppProfile: TerminalAppProfile by lazy { terminalProfileFor(packageName) }
}
