package com.pelnoza.poshost

/** A store offered by a waiter join ticket; nearby ones are listed first. */
data class WaiterStore(
    val storeId: Long,
    val storeName: String,
    val brandName: String,
    val nearby: Boolean,
)
