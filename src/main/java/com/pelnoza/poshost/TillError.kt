/*
 * Lists till failure outcomes as a sealed type, so a `when` over it can cover every case. Only
 * Unexpected (an int status) and Unreachable (a text detail) carry data.
 */
package com.pelnoza.poshost

/** Typed till failure. */
sealed interface TillError {
    data object InvalidCode : TillError
    data object StoreNotReady : TillError
    data object Unavailable : TillError
    data object Conflict : TillError
    data object TooManyAttempts : TillError
    data object BadInput : TillError
    data object NotAllowed : TillError
    data class Unexpected(val status: Int) : TillError
    data class Unreachable(val detail: String) : TillError
}
