/*
 * Unit tests, with no Android runtime, for the pure rules: the mapping from an HTTP answer to a
 * queue decision, the retry delays, notification classification, the preview text limits, the
 * split of an Avito body into sender and text, and the episode state machine that decides when a
 * notification opens a new event.
 */
package ru.valtezo.avito.relay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the jobs rest on that need no phone. */
class RulesTest {
    @Test
    fun retryPolicyTable() {
        // Only 200 deletes; 201 and other 4xx answers dead-letter. A 409 is decided by its code,
        // and an unknown code also dead-letters. A 429 and 5xx answers retry.
        val table = mapOf(
            (200 to null) to QueueDecision.DELETE,
            (201 to null) to QueueDecision.DEAD_LETTER,
            (400 to null) to QueueDecision.DEAD_LETTER,
            (413 to null) to QueueDecision.DEAD_LETTER,
            (402 to null) to QueueDecision.PAUSE_QUOTA,
            (403 to null) to QueueDecision.PAUSE_AUTH,
            (404 to null) to QueueDecision.PAUSE_AUTH,
            (409 to "AVITO_RELAY_CHANNEL_INACTIVE") to QueueDecision.PAUSE_INACTIVE,
            (409 to "AVITO_RELAY_RECONCILIATION_REQUIRED") to QueueDecision.PAUSE_RECONCILIATION,
            (409 to "AVITO_RELAY_DEVICE_MISMATCH") to QueueDecision.PAUSE_AUTH,
            (409 to "OTHER") to QueueDecision.DEAD_LETTER,
            (429 to null) to QueueDecision.RETRY,
            (500 to null) to QueueDecision.RETRY,
            (503 to null) to QueueDecision.RETRY,
        )
        for ((answer, decision) in table) assertEquals("$answer", decision, RelayRetryPolicy.forHttp(answer.first, answer.second))
        // The delay is 1000 ms doubled per attempt and clamped at both ends. -1 and 0 give 1000, 3
        // gives 1000·2³ = 8000, and 8 gives 1000·2⁸ = 256000. 30 is capped at that same 256000.
        assertEquals(listOf(1_000L, 1_000L, 8_000L, 256_000L, 256_000L), listOf(-1, 0, 3, 8, 30).map(RelayRetryPolicy::retryDelayMillis))
    }

    @Test
    fun classification() {
        // The helper's argument order is category, channel, template, while
        // NotificationTechnicalMetadata takes channel before category.
        fun classify(category: String?, channel: String?, template: String?, ongoing: Boolean = false, summary: Boolean = false) =
            NotificationClassifier.classify(NotificationTechnicalMetadata(channel, category, template, ongoing, summary))
        val messenger = "com.avito.android.notification.MESSENGER2"
        val bigText = "android.app.Notification\$BigTextStyle"
        // Either the "msg" category or the messenger channel is enough when the template is
        // BigText or Messaging style.
        assertEquals(Classification.QUALIFIED_MESSAGE, classify("msg", null, bigText))
        assertEquals(Classification.QUALIFIED_MESSAGE, classify(null, messenger, "android.app.Notification\$MessagingStyle"))
        // Ongoing or group-summary notifications never qualify, and a "promo" category
        // disqualifies even on the messenger channel.
        assertEquals(Classification.NOT_QUALIFIED, classify("msg", messenger, bigText, ongoing = true))
        assertEquals(Classification.NOT_QUALIFIED, classify("msg", messenger, bigText, summary = true))
        assertEquals(Classification.NOT_QUALIFIED, classify("promo", messenger, bigText))
        assertEquals(Classification.NOT_QUALIFIED, classify(null, "other", bigText))
        // A message category with no template, or with an unrecognised one such as InboxStyle, is
        // reported as an unknown format rather than rejected.
        assertEquals(Classification.UNKNOWN_EVENT_FORMAT, classify("msg", null, null))
        assertEquals(Classification.UNKNOWN_EVENT_FORMAT, classify("msg", null, "android.app.Notification\$InboxStyle"))
    }

    @Test
    fun previewTextLimitsAndBodySplit() {
        // Senders are cut to 120 characters and flagged truncated. Bidi and control characters are
        // removed, and the CRLF becomes a single space.
        assertEquals(NormalizedPreviewText("a".repeat(120), true), PreviewTextNormalizer.sender("a".repeat(121)))
        assertEquals(NormalizedPreviewText("Anna B", false), PreviewTextNormalizer.sender("\u202a Anna\r\nB\u0007 "))
        // Messages keep at most 8 lines: nine CRLF-separated lines give "1" to "8" joined by \n,
        // flagged truncated.
        assertEquals(NormalizedPreviewText((1..8).joinToString("\n"), true), PreviewTextNormalizer.message((1..9).joinToString("\r\n")))
        // "e" plus a combining acute is normalised to one "é" before counting, so 1001 of them are
        // cut to 1000.
        assertEquals(NormalizedPreviewText("é".repeat(1000), true), PreviewTextNormalizer.message("e\u0301".repeat(1001)))
        // Text with only whitespace and format characters becomes null and is not flagged
        // truncated.
        assertEquals(NormalizedPreviewText(null, false), PreviewTextNormalizer.message(" \t\u200e "))

        val split = NotificationPreviewExtractor::splitCalibratedAvitoBody
        // The body is split at the first ": ". An empty sender, an empty text or a sender over 120
        // characters leaves the sender null and the whole body as text.
        assertEquals("Anna" to "hi: there", split("Anna: hi: there"))
        assertEquals(null to ": hi", split(": hi"))
        assertEquals(null to "Anna: ", split("Anna: "))
        assertEquals(null to "a".repeat(121) + ": hi", split("a".repeat(121) + ": hi"))
        assertNull(split(null).second)
    }

    @Test
    fun episodesOpenOncePerKeyUntilRemoved() {
        var next = 0
        val episodes = NotificationEpisodeStateMachine(setOf("restored")) { "id${next++}" }
        // Only the first post of "k" gets an ID. Keys given to the constructor, such as
        // "restored", are already open and get none.
        assertEquals(listOf("id0", null, null), listOf("k", "k", "restored").map(episodes::onQualifiedPost))
        val snapshot = episodes.snapshotOpenKeys()
        episodes.onRemoved("k")
        // The snapshot taken before the removal still holds "k", so it is a separate set, not a
        // live view.
        assertEquals(setOf("k", "restored"), snapshot)
        assertEquals(setOf("restored"), episodes.snapshotOpenKeys())
        // Once removed, "k" opens a new episode with the next generated ID.
        assertEquals("id1", episodes.onQualifiedPost("k"))
    }
}
