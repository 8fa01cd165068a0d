package com.pelnoza.poshost

/**
 * A paired-device call the till refused or could not vouch for. [code] is the machine-readable
 * reason handed to the page (DEVICE_PAIRING_REQUIRED, DEVICE_PAIRING_REJECTED, DEVICE_LOGIN_…, or
 * the till's own code).
 */
class DeviceLoginException(val code: String) : Exception(code)
