/*
 * Plain value holder for a notification's channel, category, template and state flags.
 */
package ru.valtezo.avito.relay

data class NotificationTechnicalMetadata(
    val channelId: String?,
    val category: String?,
    val template: String?,
    val ongoing: Boolean,
    val groupSummary: Boolean,
)
