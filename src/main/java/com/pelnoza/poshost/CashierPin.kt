package com.pelnoza.poshost

/**
 * Pure contract for local cashier login PINs: exactly 4 ASCII digits.
 */
object CashierPin {
    const val LENGTH = 4

    /**
     * Keeps at most 4 characters; shorter input stays short, so isValid still applies.
     */
    fun normalize(input: CharSequence?): String = ThaiPhone.digits(input).take(LENGTH)

    fun isValid(pin: String): Boolean = pin.length == LENGTH && pin.all { it in '0'..'9' }
}
