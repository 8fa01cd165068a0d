package com.pelnoza.poshost

/**
 * How a pairing attempt came out.
 */
sealed interface ActivationOutcome {
    data class Success(val result: ActivationResult) : ActivationOutcome

    /** Wrong, expired, or already-used code (HTTP 401). */
    data object InvalidCode : ActivationOutcome

    /** The store's connection is not in a redeemable state (HTTP 409). */
    data object StoreNotReady : ActivationOutcome

    /** Too many wrong codes; slow down (HTTP 429). */
    data object TooManyAttempts : ActivationOutcome

    /** Could not reach the cloud at all (DNS, TLS, timeout, connection refused). */
    data class Unreachable(val detail: String) : ActivationOutcome

    /** An unexpected status. */
    data class Unexpected(val status: Int) : ActivationOutcome
}
