package com.pelnoza.poshost

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Parser for 16-byte scale frames.
 *
 * Frame layout:
 * SOH STX, state char ('S'|'s' stable, 'F' overload), sign, 6 ASCII weight
 * characters, 2 ASCII unit characters, 0x00, ETX EOT, and a state bitfield.
 * A reading is only valid for the POS when it is stable, not overloaded,
 * not negative, in kilograms and has a positive whole-milligram weight.
 */
object ScaleFrameParser {
    const val FRAME_LENGTH = 16

    private const val KEEP_TAIL_BYTES = 256
    private const val MAX_BUFFER_BYTES = 4096
    private const val SYNC_0 = 0x01
    private const val SYNC_1 = 0x02
    private const val TAIL_0 = 0x03
    private const val TAIL_1 = 0x04

    data class Reading(
        val rawHex: String,
        val kilogramValue: Double,
        val weightMilligrams: Long?,
        val unit: String,
        val stable: Boolean,
        val zero: Boolean,
        val tare: Boolean,
        val overload: Boolean,
        val negative: Boolean,
        val valid: Boolean,
    )

    @Throws(IOException::class)
    fun parse(frame: ByteArray): Reading? {
        if (frame.size != FRAME_LENGTH) return null
        if (frame[0].toInt() and 0xFF != SYNC_0) return null
        if (frame[1].toInt() and 0xFF != SYNC_1) return null
        if (frame[13].toInt() and 0xFF != TAIL_0) return null
        if (frame[14].toInt() and 0xFF != TAIL_1) return null

        val state = (frame[2].toInt() and 0xFF).toChar()
        val negative = frame[3].toInt() and 0xFF == '-'.code
        val weightText = String(frame, 4, 6, Charsets.US_ASCII)
        val unit = String(frame, 10, 2, Charsets.US_ASCII).trim()
        /**
         * Only checks that the field is a number; signs or exponents pass here but leave
         * weightMilligrams null.
         */
        val parsed = try {
            BigDecimal(weightText.trim())
        } catch (e: NumberFormatException) {
            return null
        }
        val milligrams = milligramsFromAscii(weightText, unit, negative)

        val stateByte = frame[15].toInt() and 0xFF
        /**
         * Bits 4 and 5 of byte 15 carry the zero and tare flags.
         */
        val zero = (stateByte shr 4) and 0x01 == 1
        val tare = (stateByte shr 5) and 0x01 == 1

        /**
         * Overload is set by either the 'F' state or bit 6 of the bitfield.
         */
        val overload = state == 'F' || (stateByte shr 6 and 0x01) == 1
        val stable = state == 'S' || state == 's'

        /**
         * A null milligram value counts as zero, so it never yields a valid reading.
         */
        val posReady = stable && !overload && !negative && unit.equals("kg", ignoreCase = true) && (milligrams ?: 0L) > 0L

        return Reading(
            rawHex = frame.joinToString("") { "%02X".format(it.toInt() and 0xFF) },
            kilogramValue = (if (negative) parsed.negate() else parsed).toDouble(),
            weightMilligrams = milligrams,
            unit = unit,
            stable = stable,
            zero = zero,
            tare = tare,
            overload = overload,
            negative = negative,
            valid = posReady,
        )
    }

    /**
     * Convert the ASCII weight field to kilogram milligrams.
     * Returns null for negative values, units other than kg, or text that is
     * not a plain unsigned decimal number.
     */
    fun milligramsFromAscii(
        weightText: String, 
        unit: String, 
        negative: Boolean = false
    ): Long? {
        if (negative) return null 
        if (!unit.trim().equals("kg", ignoreCase = true)) return null
        
        val clean = weightText.trim()
        // Rejects signs and exponents that BigDecimal would otherwise accept.
        if (clean.isEmpty() || !clean.all { it.isDigit() || it == '.' }) return null
        val value = try {
            BigDecimal(clean)
        } catch (e: NumberFormatException) {
            return null
        }
        // Example: "01.234" kg becomes 1234000 mg; digits beyond the sixth decimal round half up.
        return value
            .movePointRight(6)
            .setScale(0, RoundingMode.HALF_UP)
            .toLong()
    }

    /**
     * Appends a chunk to the pending buffer, extracts all complete frames and
     * returns them together with the unconsumed remainder.
     */
    @Throws(IOException::class)
    fun feed(buffer: ByteArray, chunk: ByteArray): Buffered {
        var data = buffer + chunk
        if (data.size > MAX_BUFFER_BYTES) {
            // Past 4096 bytes only the newest 256 are kept, so any frame in the dropped bytes is
            // lost and scanning resyncs on the tail.
            data = data.copyOfRange(data.size - KEEP_TAIL_BYTES, data.size)
        }

        val frames = mutableListOf<Reading>()
        var index = 0
        // Stops once fewer than 16 bytes remain; those bytes wait for the next chunk.
        while (index <= data.size - FRAME_LENGTH) {
            if (data[index].toInt() and 0xFF == SYNC_0 &&
                data[index + 1].toInt() and 0xFF == SYNC_1 &&
                data[index + 13].toInt() and 0xFF == TAIL_0 &&
                data[index + 14].toInt() and 0xFF == TAIL_1
            ) {
                // Extract the specific frame bytes
                val framePayload = data.copyOfRange(index, index + FRAME_LENGTH)
                parse(framePayload)?.let(frames::add)
                // Skips the whole frame even when parse rejected it, so a bad frame is dropped
                // rather than rescanned.
                index += FRAME_LENGTH // Advance past the frame just read
            } else {
                index += 1
            }
        }
        // The returned remainder is always shorter than one frame.
        return Buffered(frames, data.copyOfRange(index, data.size))
    }

    /**
     * Builds a 16-byte frame in the layout that [parse] reads.
     */
    fun frame(
        weightText: String, 
        unit: String = "kg", 
        state: Char = 'S', 
        negative: Boolean = false,
        stateBits: Int = 0
    ): ByteArray {
        require(weightText.length == 6) { "weight field must be 6 ASCII characters" }
        require(unit.length == 2) { "unit field must be 2 ASCII characters" }
        
        val result = ByteArray(FRAME_LENGTH)
        result[0] = SYNC_0.toByte()
        result[1] = SYNC_1.toByte()
        result[2] = state.code.toByte()
        result[3] = (if (negative) '-' else '+').code.toByte()
        
        weightText.toByteArray(Charsets.US_ASCII).copyInto(result, 4)
        unit.toByteArray(Charsets.US_ASCII).copyInto(result, 10)
        
        result[12] = 0x00
        result[13] = TAIL_0.toByte()
        result[14] = TAIL_1.toByte()
        // Only the low 8 bits of stateBits are kept.
        result[15] = stateBits.toByte() // State bitfield
        
        return result
    }

    /**
     * buffer holds the unconsumed bytes to pass back into the next feed call.
     */
    data class Buffered(val frames: List<Reading>, val buffer: ByteArray)
}
