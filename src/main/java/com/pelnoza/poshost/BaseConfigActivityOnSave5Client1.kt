package com.pelnoza.poshost

/**
 * Calling this instance calls read on the store passed at construction.
 */
internal class BaseConfigActivityOnSave5Client1(
    credentialStore: DevicePairingCredentialStore
) : (String, Int, String) -> String by credentialStore::read
