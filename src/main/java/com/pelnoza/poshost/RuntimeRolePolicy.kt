package com.pelnoza.poshost

/**
 * Checks that a terminal profile and the presence of a local core runtime agree.
 */
object RuntimeRolePolicy {
    const val REASON_CLIENT_WITH_CORE = "client_profile_must_not_host_core"
    const val REASON_SELF_HOST_WITHOUT_CORE = "self_host_profile_requires_core"

    /** Returns null when valid, otherwise a stable reject reason. */
    fun violation(profile: TerminalAppProfile, hasLocalCoreRuntime: Boolean): String? =
        when {
            // Each mismatch maps to exactly one reason; the two matching combinations give null.
            profile.runsLocalCore && !hasLocalCoreRuntime -> REASON_SELF_HOST_WITHOUT_CORE
            !profile.runsLocalCore && hasLocalCoreRuntime -> REASON_CLIENT_WITH_CORE
            else -> null
        }

    /**
     * Returns normally when the binding is valid; otherwise throws with the profile name and
     * reason.
     */
    fun require(profile: TerminalAppProfile, hasLocalCoreRuntime: Boolean) {
        violation(profile, hasLocalCoreRuntime)?.let { reason ->
            throw IllegalStateException("invalid terminal role binding (${profile.name}): $reason")
        }
    }
}
