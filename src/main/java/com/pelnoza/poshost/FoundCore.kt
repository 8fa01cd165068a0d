/*
 * Holds a host, a port and an optional store name, which defaults to null.
 */
package com.pelnoza.poshost

data class FoundCore(val host: String, val port: Int, val storeName: String? = null)
