package com.pelnoza.poshost

import android.content.Context

/**
 * Admin UI language (Thai default, English, 中文).
 * Free-text labels may hold segments in several scripts, e.g. "THAI · EN";
 * [localize] picks the matching script segment for display.
 */
object UiLanguage {
    private const val PREFS = "pelnoza_ui"
    private const val KEY = "language"
    const val DEFAULT = "th"

    @Volatile var current: String = DEFAULT

    /**
     * Only the first two letters count, so "en-US" gives "en"; null, blank or any other code falls
     * back to "th".
     */
    fun normalize(code: String?): String =
        when (code?.trim()?.lowercase()?.take(2)) {
            "en" -> "en"
            "zh" -> "zh"
            else -> "th"
        }

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        current = normalize(prefs.getString(KEY, null))
    }

    fun save(context: Context, code: String) {
        current = normalize(code)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, current).apply()
    }

    /** Pick the segments in [lang]; fallback Thai; the text unchanged if it holds fewer than two scripts. */
    fun localize(text: String, lang: String = current): String {
        val segments = text.split(" · ", " / ", "\n")
            .map { it.trim() }.filter { it.isNotEmpty() }
        val byScript = linkedMapOf<String, StringBuilder>()
        fun scriptOf(s: String) = when {
            // Thai is tested first, so a segment mixing Thai and CJK counts as Thai; digits or
            // Latin alone count as "en".
            s.any { it.code in 0x0E00..0x0E7F } -> "th"
            s.any { it.code in 0x4E00..0x9FFF } -> "zh"
            else -> "en"
        }
        segments.forEach { seg ->
            byScript.getOrPut(scriptOf(seg)) { StringBuilder() }
                .apply { if (isNotEmpty()) append(' '); append(seg) }
        }
        // A single-script label is returned whole. For "ไทย · EN" with lang "zh", there is no zh
        // segment, so the Thai part is shown.
        byScript[lang]?.let { if (byScript.size > 1) return it.toString() }
        byScript["th"]?.let { if (byScript.size > 1) return it.toString() }
        return text
    }
}
