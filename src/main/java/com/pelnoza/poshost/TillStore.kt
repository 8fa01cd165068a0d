package com.pelnoza.poshost

/** One store a phone can attach a till to. */
data class TillStore(
    val storeId: Long,
    val storeName: String,
    val brandName: String,
)
