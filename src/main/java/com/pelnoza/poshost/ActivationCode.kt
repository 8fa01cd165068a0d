package com.pelnoza.poshost

/**
 * The one-time pairing code.
 *
 * A 6-digit number. Only digits count toward the length, so spaces,
 * full-width digits, and stray characters all normalize to the same six digits.
 */
object ActivationCode {
    const val LENGTH = 6

    /** Keeps only 0-9; full-width digits are folded to ASCII. At most [LENGTH] digits. */
    fun normalize(input: CharSequence?): String {
        if (input == null) return ""
        val out = StringBuilder()
        for (ch in input) {
            val digit = when (ch) {
                in '０'..'９' -> '0' + (ch - '０')
                in '0'..'9' -> ch
                else -> continue
            }
            if (out.length < LENGTH) out.append(digit)
        }
        return out.toString()
    }

    /** True once exactly [LENGTH] ASCII digits are present. */
    fun isComplete(normalized: String): Boolean =
        normalized.length == LENGTH && normalized.all { it in '0'..'9' }
}
