/*
 * Carries the pairing credentials plus the preview policy and consent state.
 */
package ru.valtezo.avito.relay

data class PairingConfig(
    val channelId: String,
    val relayToken: String,
    val deviceId: String,
    val previewPolicyVersion: String? = null,
    val previewConsentRevision: Int = 0,
) {
    /**
     * True only with a non-blank policy version and a consent revision above zero.
     */
    val previewEnabled: Boolean
        get() = !previewPolicyVersion.isNullOrBlank() && previewConsentRevision > 0
}
