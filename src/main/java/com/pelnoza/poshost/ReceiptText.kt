package com.pelnoza.poshost

import java.text.BreakIterator
import java.util.Locale

/**
 * The printed receipt text primitives: grapheme-cluster splitting and per-cluster word-wrap with
 * an ellipsis fallback. No Android dependency. Callers pass a `measure` function
 * (`(String) -> Float`, e.g. `paint::measureText`) so this object stays stateless and reusable
 * for any receipt section.
 */
object ReceiptText {

  /**
   * Split [text] into grapheme clusters: combining marks onto their base, ZWJ sequences into ONE
   * indivisible cluster (keeps a family/profession emoji whole), extending a ZWJ join to the WHOLE
   * sequence (around component joins too — `ZWJ man <skin> ZWJ computer`), and a leading Thai
   * vowel onto the following base.
   */
  fun clusters(text: String): List<String> {
    val out = mutableListOf<String>()
    var pendingVowel = ""
    var i = 0
    while (i < text.length) {
      val cp = Character.codePointAt(text, i)
      var end = i + Character.charCount(cp)
      // A cluster that starts with a ZWJ must also absorb the next code point, whatever it is.
      var sawZwj = cp == 0x200D
      var cont = 0
      while (end < text.length) {
        cont = Character.codePointAt(text, end)
        // After a ZWJ the next code point is taken even if it is not an extender, so `man ZWJ
        // computer` stays one cluster.
        if (!isExtend(cont) && !sawZwj) break
        sawZwj = cont == 0x200D         // a ZWJ keeps the join alive across components
        end += Character.charCount(cont)
      }
      var c = text.substring(i, end)
      // Attach a detached leading Thai vowel (U+0E40–U+0E44) to the FOLLOWING base so a line
      // break can never strand it without its consonant.
      if (c.codePointCount(0, c.length) == 1 && isLeadingVowel(cp)) {
        pendingVowel += c
      } else {
        out += pendingVowel + c
        pendingVowel = ""
      }
      i = end
    }
    if (pendingVowel.isNotEmpty()) out += pendingVowel
    return out
  }

  private fun isExtend(cp: Int): Boolean = when {
    cp == 0x200D || cp == 0x200C -> true                     // ZWJ / ZWNJ — never a boundary
    cp in 0xFE00..0xFE0F -> true                             // variation selectors (emoji)
    cp in 0x1F3FB..0x1F3FF -> true                           // emoji skin-tone modifiers
    cp == 0x0E33 -> true                                     // Thai ำ — vowel + NIKHAHIT, one unit
    else -> when (Character.getType(cp)) {
      Character.COMBINING_SPACING_MARK.toInt(),
      Character.NON_SPACING_MARK.toInt(),
      Character.ENCLOSING_MARK.toInt() -> true
      else -> false
    }
  }

  private fun isLeadingVowel(cp: Int): Boolean = cp in 0x0E40..0x0E44

  private fun isThai(c: Char): Boolean = c.code in 0x0E00..0x0E7F

  /** Word-break positions inside a Thai run: offsets at which the Thai line-break iterator's
   *  boundaries fall between two Thai chars. */
  private fun thaiWordBreaks(text: String): Set<Int> {
    if (text.none(::isThai)) return emptySet()    // no Thai at all — nothing to look up
    val breaks = HashSet<Int>()
    try {
      val bi = BreakIterator.getLineInstance(Locale("th", "TH"))
      bi.setText(text)
      var p = bi.next()
      while (p != BreakIterator.DONE) {
        // Interior boundary between two Thai chars only (ends are always allowed).
        if (p in 1 until text.length && isThai(text[p - 1]) && isThai(text[p])) breaks.add(p)
        p = bi.next()
      }
    } catch (e: RuntimeException) { /* breaks found so far are kept */ }
    return breaks
  }

  /**
   * Wrap [text] into at most [maxLines] lines of ≤ [maxWidth] logical px, breaking on grapheme
   * clusters. Prefers a break after a space, '/' or '-', or at a word boundary inside Thai text
   * ([thaiWordBreaks]); otherwise mid-word. When text remains after the last line, that line
   * ends with an ellipsis. `measure` is a `(String) -> Float` (e.g. `paint::measureText`).
   */
  fun wrapClusters(text: String, maxWidth: Float, maxLines: Int, measure: (String) -> Float): List<String> {
    require(maxWidth > 0 && maxLines > 0)
    // Blank input becomes "-", so the result always has at least one line.
    val trimmed = text.trim().ifEmpty { "-" }
    val cl = clusters(trimmed)
    // Thai word-break offsets in the joined text.
    val thaiBreaks = thaiWordBreaks(join(cl, 0, cl.size))
    // Example: clusters "a", "é" (2 UTF-16 units), "b" give offsets 0, 1, 3, 4.
    val cuOffset = IntArray(cl.size + 1)            // UTF-16 offset where each cluster starts
    for (k in cl.indices) cuOffset[k + 1] = cuOffset[k] + cl[k].length
    val out = mutableListOf<String>()
    var i = 0
    while (i < cl.size && out.size < maxLines) {
      var end = i
      var bestEnd = -1
      // The whole prefix is measured each time, so kerning between clusters is counted.
      while (end < cl.size && measure(join(cl, i, end + 1)) <= maxWidth) {
        end++
        val last = cl[end - 1]
        val isSpaceLike = last.length == 1 && (last[0].isWhitespace() || last[0] == '/' || last[0] == '-')
        // bestEnd is the cluster count just after the last allowed break that still fits.
        if (isSpaceLike || cuOffset[end] in thaiBreaks) bestEnd = end
      }
      if (end == cl.size) {                          // the rest fits one line
        out += join(cl, i, end).trim()
        break
      }
      // With no break point, cut at the overflow point; a single cluster wider than maxWidth is
      // still taken whole, so the loop always advances.
      if (bestEnd <= i) bestEnd = maxOf(i + 1, end)  // forced break
      var line = join(cl, i, bestEnd).trim()
      i = bestEnd
      // Whitespace after a break is dropped so the next line never starts with it.
      while (i < cl.size && cl[i].all { it.isWhitespace() }) i++
      if (out.size == maxLines - 1 && i < cl.size) { // last line + remaining clusters → ellipsis
        var capped = line
        // Clusters are removed until the text plus the ellipsis fits, possibly down to nothing.
        while (capped.isNotEmpty() && measure("$capped\u2026") > maxWidth) capped = dropLastCluster(capped)
        line = capped + "\u2026"
        if (line.isEmpty()) line = "\u2026"
        // Stops once only the ellipsis remains, even if it is still wider than maxWidth.
        while (measure(line) > maxWidth && clusters(line).size > 1) line = dropLastCluster(line.dropLast(1)) + "\u2026"
        // Marks all text as consumed, which ends the outer loop.
        i = cl.size
      }
      out += line
    }
    // Drops any blank lines produced by trimming.
    return out.filter { it.isNotBlank() }
  }

  private fun dropLastCluster(s: String): String {
    val c = clusters(s)
    return if (c.size <= 1) "" else join(c, 0, c.size - 1)
  }

  private fun join(cl: List<String>, from: Int, to: Int): String =
    buildString { for (k in from until to) append(cl[k]) }
}
