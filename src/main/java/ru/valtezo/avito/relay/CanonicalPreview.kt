package ru.valtezo.avito.relay

/**
 * Both text fields may be null, while availability and format are always set.
 */
data class CanonicalPreview(
    val senderLabel: String?,
    val messageText: String?,
    val availability: String,
    val format: String,
    val truncated: Boolean,
)
