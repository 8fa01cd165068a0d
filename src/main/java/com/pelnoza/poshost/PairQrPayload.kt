package com.pelnoza.poshost

/**
 * The OTP enrollment QR payload (`pelnoza://pair?code=NNNN[&host=]…`): `code`
 * exactly four digits, `host` a private LAN IPv4, `port` 1‒65535, `store` at
 * most 64 characters.
 */
data class PairQrPayload(
    val code: String,
    val host: String?,
    val port: Int?,
    val store: String?,
)
