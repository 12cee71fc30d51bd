/*
 * Lists eight source-trust outcomes: TRUSTED plus seven named non-trusted cases.
 */
package ru.valtezo.avito.relay

enum class SourceTrust {
    TRUSTED,
    WRONG_PACKAGE,
    WRONG_PROFILE,
    WRONG_UID,
    WRONG_OPERATION_PACKAGE,
    UNSUPPORTED_PLATFORM_SECURITY,
    UNPINNED_SIGNER,
    MISSING_SIGNER_CONFIGURATION,
}
