package com.pelnoza.poshost

import kotlin.math.ceil

/** Width of the reconfigure zone: 240dp capped at a quarter of the screen, but at least 48dp. */
fun reconfigureZoneWidthPx(screenWidthPx: Int, density: Float): Int {
    val desired = (240 * density).toInt()
    // The 48dp floor is applied last, so on narrow screens it beats the quarter cap. For example,
    // with density 2 and width 1080, min(480, 270) = 270px.
    return minOf(desired, screenWidthPx / 4).coerceAtLeast((48 * density).toInt())
}

/** CSS pixels that the status bar (top system inset) overlaps the top of this WebView, given the
 * visible content frame top and the WebView's top in the same coordinate space. */
fun statusBarOverlapCssPx(visibleFrameTopPx: Int, webViewTopPx: Int, density: Float): Int {
    val overlapPx = (visibleFrameTopPx - webViewTopPx).coerceAtLeast(0)
    // Rounds up so a partial CSS pixel is still covered. For example, 25px at density 2.625 gives
    // 10.
    return if (overlapPx == 0 || density <= 0f) 0 else ceil(overlapPx / density).toInt()
}

/** Inline-JS snippet to inject the overlap into the WebView as a CSS custom property. */
fun safeTopScript(cssPx: Int): String =
    "document.documentElement&&document.documentElement.style.setProperty('--damo-safe-top','${cssPx.coerceAtLeast(0)}px')"
