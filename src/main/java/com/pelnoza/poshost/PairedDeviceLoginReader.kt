package com.pelnoza.poshost

// Bound reference to DevicePairingCredentialStore.read(key, int, default).
private class PairedDeviceLoginReader(credentialStore: DevicePairingCredentialStore) :
    (String, Int, String) -> String by credentialStore::read
