package com.pelnoza.poshost.update

import java.io.File

/** How the updater reaches the update server; [HttpsUpdateTransport] in production. */
interface UpdateTransport {
    /** The body of [url] as UTF-8 text; a body longer than [maxBytes] fails. */
    fun fetchText(url: String, maxBytes: Int): String

    /**
     * Downloads [url] into [target], reporting the bytes held so far to
     * [onProgress]; throws when the download fails.
     */
    fun download(url: String, target: File, onProgress: (Long) -> Unit)
}
