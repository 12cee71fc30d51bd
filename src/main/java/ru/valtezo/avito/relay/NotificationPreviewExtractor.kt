/*
 * Turns a posted notification into a sender and message preview, or null when neither part
 * survives normalisation. Messaging-style notifications are read from their latest message. All
 * others read the body text, preferring the big text for big-text templates, and split it at the
 * first ": " into sender and message. Both parts go through PreviewTextNormalizer, and its
 * truncation flags are merged into the result.
 */
package ru.valtezo.avito.relay

import android.app.Notification
import androidx.core.app.NotificationCompat

object NotificationPreviewExtractor {
    fun extract(notification: Notification, template: String?): CanonicalPreview? {
        if (template == "android.app.Notification\$MessagingStyle") {
            val messaging = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
            val conversationMessages = messaging?.messages
            // Only the last message feeds the preview; a missing or empty message list yields
            // null.
            val latest = conversationMessages?.lastOrNull() ?: return null
            val sender = PreviewTextNormalizer.sender(latest.person?.name?.toString())
            val message = PreviewTextNormalizer.message(latest.text?.toString())
            if (sender.value == null && message.value == null) return null
            return CanonicalPreview(
                senderLabel = sender.value,
                messageText = message.value,
                availability = when {
                    // More than one message marks the preview grouped even when both fields are
                    // present, so three messages give "grouped".
                    conversationMessages.size > 1 -> "grouped"
                    sender.value != null && message.value != null -> "available"
                    else -> "partial"
                },
                format = "messaging_style",
                truncated = sender.truncated || message.truncated,
            )
        }

        val extras = notification.extras
        val body = if (template == "android.app.Notification\$BigTextStyle") {
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT)
        } else {
            extras.getCharSequence(Notification.EXTRA_TEXT)
        }
        val parsed = splitCalibratedAvitoBody(body)
        val sender = PreviewTextNormalizer.sender(parsed.first?.toString())
        val message = PreviewTextNormalizer.message(parsed.second?.toString())
        if (sender.value == null && message.value == null) return null
        return CanonicalPreview(
            senderLabel = sender.value,
            messageText = message.value,
            availability = if (sender.value != null && message.value != null) "available" else "partial",
            format = if (template == "android.app.Notification\$BigTextStyle") "big_text" else "title_text",
            truncated = sender.truncated || message.truncated,
        )
    }

    internal fun splitCalibratedAvitoBody(value: CharSequence?): Pair<CharSequence?, CharSequence?> {
        if (value == null) return null to null
        val text = value.toString()
        val separator = text.indexOf(": ")
        // The separator must sit at index 1 to 120 and leave text after it. "Anna: hi" splits into
        // ("Anna", "hi"), while ": hi" or "Anna: " give no sender and keep the whole text as the
        // message.
        if (separator !in 1..120 || separator + 2 >= text.length) return null to text
        return text.substring(0, separator) to text.substring(separator + 2)
    }
}
