package com.pelnoza.poshost

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * This device's LAN IPv4: the first site-local IPv4 address of an interface that is up and not
 * loopback; null when there is none or the interfaces cannot be read.
 */
fun currentLanIpv4(): String? = try {
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        ?.hostAddress
} catch (_: Exception) {
    null
}
