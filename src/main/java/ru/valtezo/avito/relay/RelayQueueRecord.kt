/*
 * One relay_events row as read by nextPending; the preview fields matter only when contentMode is
 * preview.
 */
package ru.valtezo.avito.relay

data class RelayQueueRecord(
    val id: Long,
    val channelId: String,
    val eventId: String,
    val kind: String,
    val deviceId: String,
    val occurredAt: String,
    val attempts: Int,
    val contentMode: String,
    val previewPolicyVersion: String?,
    val previewConsentRevision: Int,
    val previewIv: ByteArray?,
    val previewCiphertext: ByteArray?
)
