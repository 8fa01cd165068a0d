package com.pelnoza.poshost

/**
 * Shared state of the customer display: the displays the host found, the one it uses, the
 * customer screen shown there and the last state the page sent for it.
 */
class CustomerDisplayHub {

    /** Displays found at the last check. */
    @Volatile
    var displays: List<DisplayInfo> = emptyList()

    /** Id of the display the customer screen uses; null when none fits. */
    @Volatile
    var usedDisplayId: Int? = null

    /** True while a customer screen is shown. */
    @Volatile
    var presentationAvailable: Boolean = false

    @Volatile
    private var screen: CustomerPresentation? = null

    /** Last state JSON from the page; a screen shown later starts from it. */
    @Volatile
    var state: String? = null
        private set

    /** Makes [presentation] the screen that receives updates. */
    fun attach(presentation: CustomerPresentation) {
        screen = presentation
    }

    /** Drops the current screen; updates are only kept until the next one attaches. */
    fun detach() {
        screen = null
    }

    /** Keeps [json] as the state and hands it to the shown screen; true when one received it. */
    fun update(json: String): Boolean {
        state = json
        return screen?.render(json) == true
    }

    /**
     * "available" while a screen is shown, "degraded" when a display fits but no screen could be
     * shown on it, "unavailable" when no display fits, "unknown" before the displays were read.
     */
    fun capability(): String = when {
        presentationAvailable -> "available"
        usedDisplayId != null -> "degraded"
        displays.isNotEmpty() -> "unavailable"
        else -> "unknown"
    }
}
