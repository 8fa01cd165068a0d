/*
 * Turns free-form phone input into digits, then into the +66 form for Thai numbers whose local
 * part starts with 6 to 9, and formats that form for display. toE164 relies on digits, isValid
 * relies on toE164, and display expects toE164 output.
 */
package com.pelnoza.poshost

/** Thai phone normalisation. */
object ThaiPhone {
    /** Digits only, ASCII-normalised (full-width allowed), max 12 kept. */
    fun digits(input: CharSequence?): String {
        if (input == null) return ""
        val sb = StringBuilder()
        for (ch in input) {
            val normalized = when {
                // Subtracting 0xFEE0 maps full-width '０' (U+FF10) to ASCII '0' (U+0030).
                ch in '\uFF10'..'\uFF19' -> ch - 0xFEE0 // full-width digits
                ch in '0'..'9' -> ch
                else -> null
            }
            // Digits past the twelfth are dropped, so a longer input can never match the 10- or
            // 11-digit forms.
            if (normalized != null && sb.length < 12) sb.append(normalized)
        }
        return sb.toString()
    }

    /** null unless the input resolves to +66 followed by 9 digits starting 6-9. */
    fun toE164(input: CharSequence?): String? {
        val d = digits(input)
        val local = when {
            // For example, "+66 81 234 5678" gives "66812345678" and then "812345678".
            d.startsWith("66") && d.length == 11 -> d.substring(2)
            d.startsWith("0") && d.length == 10 -> d.substring(1)
            else -> return null
        }
        // This rejects landlines, for example "021234567" with a local part starting with 2.
        if (local.length != 9 || local[0] !in '6'..'9') return null
        return "+66$local"
    }

    fun isValid(input: CharSequence?): Boolean = toE164(input) != null

    fun display(e164: String): String {
        val local = e164.removePrefix("+66")
        // Input that is not a +66 number with nine digits is returned unchanged.
        if (local.length != 9) return e164
        // For example, "+66812345678" becomes "081 234 5678".
        return "0${local.substring(0, 2)} ${local.substring(2, 5)} ${local.substring(5)}"
    }
}
