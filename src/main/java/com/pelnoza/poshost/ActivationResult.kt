package com.pelnoza.poshost

/**
 * What the cloud returns when a pairing code is redeemed: the per-store license
 * token and the cloud base URL.
 */
data class ActivationResult(
    val licenseToken: String,
    val cloudBaseUrl: String,
    val storeName: String,
    val storeId: Long,
    val pinState: String? = null,
)
