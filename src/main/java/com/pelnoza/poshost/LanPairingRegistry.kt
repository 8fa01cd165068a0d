package com.pelnoza.poshost

/**
 * LAN pairing registry of the till, kept as one serialized string that [read] loads and [write]
 * stores.
 */
class LanPairingRegistry(
    private val read: () -> String,
    private val write: (String) -> Unit,
)
