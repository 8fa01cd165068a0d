/*
 * Names ten update failure categories as plain enum constants, with no behavior attached.
 */
package com.pelnoza.poshost.update

enum class UpdateFailure {
    NETWORK,
    MANIFEST_INVALID,
    DOWNGRADE_REFUSED,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    SIGNER_MISMATCH,
    STORAGE,
    DISABLED,
}
