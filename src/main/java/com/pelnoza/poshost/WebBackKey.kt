package com.pelnoza.poshost

/** Offers the hardware back key to the page before the default back behaviour. */
object WebBackKey {
    /**
     * Runs the page's back handler through [evaluate], which hands its JS result to the callback.
     * Only a `true` answer counts as handled; anything else (false, null, an error) runs [fallback].
     */
    fun dispatch(evaluate: ((String?) -> Unit) -> Unit, fallback: () -> Unit) {
        evaluate { result ->
            if (result?.trim() != "true") fallback()
        }
    }
}
