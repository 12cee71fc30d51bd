package ru.valtezo.avito.relay

/** Classifies a notification from its technical metadata: messenger category or channel, and a supported template. */
object NotificationClassifier {
    const val VERSION = "avito-231-rustore-1"
    private val messageChannels = setOf("com.avito.android.notification.MESSENGER2")
    private val messageTemplates = setOf(
        "android.app.Notification\$MessagingStyle",
        "android.app.Notification\$BigTextStyle",
        "android.app.Notification\$BigPictureStyle",
    )

    fun classify(metadata: NotificationTechnicalMetadata): Classification = when {
        // Ongoing and group-summary notifications never qualify, whatever their category.
        metadata.ongoing || metadata.groupSummary -> Classification.NOT_QUALIFIED
        // Category "msg" passes. With no category, the channel must be in messageChannels. Any
        // other category is rejected even on that channel.
        metadata.category != "msg" && (metadata.category != null || metadata.channelId !in messageChannels) -> Classification.NOT_QUALIFIED
        // A null or unlisted template gives UNKNOWN_EVENT_FORMAT, not NOT_QUALIFIED.
        metadata.template !in messageTemplates -> Classification.UNKNOWN_EVENT_FORMAT
        else -> Classification.QUALIFIED_MESSAGE
    }
}
