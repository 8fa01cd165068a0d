package com.pelnoza.poshost

/**
 * Calling this instance forwards its three arguments to the store's read.
 */
internal class BaseHostActivityRegisterWaiterPairingByCodeClient1(
    credentialStore: DevicePairingCredentialStore
) : (String, Int, String) -> String by credentialStore::read
