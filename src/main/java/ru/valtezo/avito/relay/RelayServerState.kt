/*
 * Holds the requested content mode, the preview consent values and two display names.
 */
package ru.valtezo.avito.relay

data class RelayServerState(
    val requestedContentMode: String,
    val previewPolicyVersion: String?,
    val previewConsentRevision: Int,
    val organizationDisplayName: String,
    val channelDisplayName: String,
)
