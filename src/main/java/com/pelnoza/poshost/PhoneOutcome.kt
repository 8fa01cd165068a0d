package com.pelnoza.poshost

/** A typed result for the phone-onboarding calls, using the shared [TillError] vocabulary. */
sealed interface PhoneOutcome<out T> {
    data class Ok<T>(val value: T) : PhoneOutcome<T>
    data class Fail(val error: TillError) : PhoneOutcome<Nothing>
}
