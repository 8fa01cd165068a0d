package com.pelnoza.poshost

import android.view.Display

/** Chooses the display the customer screen is shown on. */
object CustomerDisplayPicker {

    /**
     * Index of the first secondary presentation display that is switched on; null when there is
     * none. The built-in display is never chosen: it shows the till itself.
     */
    fun pickIndex(displays: List<DisplayInfo>): Int? =
        displays.indexOfFirst { it.id != Display.DEFAULT_DISPLAY && isPresentation(it) && it.state == Display.STATE_ON }
            .takeIf { it >= 0 }

    /** "builtin" for the till's own display, "presentation" for a presentation display, else "secondary". */
    fun kind(info: DisplayInfo): String = when {
        info.id == Display.DEFAULT_DISPLAY -> "builtin"
        isPresentation(info) -> "presentation"
        else -> "secondary"
    }

    private fun isPresentation(info: DisplayInfo): Boolean =
        (info.flags and Display.FLAG_PRESENTATION) != 0
}
