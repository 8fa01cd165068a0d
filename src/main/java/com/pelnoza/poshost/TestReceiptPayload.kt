/*
 * Builds a receipt JSON in the same shape as the printer test slip: one meta row carrying the
 * timestamp, one item whose qty, unitPrice and amount are empty strings, no summaries, and a fixed
 * footer.
 */
package com.pelnoza.poshost

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal test receipt payload: one marker item, the store name (or "DAMO"
 * when blank) and the given timestamp.
 */
object TestReceiptPayload {
    /**
     * The store name is trimmed first, so a whitespace-only name also becomes "DAMO". The
     * timestamp is used exactly as given.
     */
    fun build(storeName: String, timestamp: String): JSONObject =
        JSONObject()
            .put("kind", "receipt")
            .put("store", JSONObject().put("name", storeName.trim().ifEmpty { "DAMO" }))
            .put(
                "metas",
                JSONArray().put(
                    JSONObject()
                        .put("label", "TEST / ทดสอบ / 测试")
                        .put("value", timestamp),
                ),
            )
            .put(
                "items",
                JSONArray().put(
                    JSONObject()
                        .put("name", "TEST PRINT (no paper)")
                        .put("qty", "")
                        .put("unitPrice", "")
                        .put("amount", ""),
                ),
            )
            .put("summaries", JSONArray())
            .put("footer", "TEST · ไม่ได้พิมพ์จริง / 未出纸 / no paper")
}
