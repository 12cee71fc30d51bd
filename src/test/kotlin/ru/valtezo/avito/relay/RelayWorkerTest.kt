/*
 * Runs RelayWorker through WorkManager against the loopback server and checks what each server
 * answer does to the queued row. drainOne clears finished work, queues one test signal and
 * schedules the unique drain named "valtezo-relay-drain". It then waits until every WorkInfo under
 * that name has finished. Separate tests cover retries after server errors and network failures,
 * and cover rows whose channel or preview no longer match the stored pairing.
 */
package ru.valtezo.avito.relay

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.valtezo.avito.relay.phone.Phone

class RelayWorkerTest : AppTest() {
    private val preview = CanonicalPreview("Anna", "hi", "available", "title_text", false)

    /** Queues one test signal, drains it, and returns the drain's final states and the rows left. */
    private fun drainOne(config: PairingConfig, eventId: String): Pair<Set<WorkInfo.State>, Int> {
        // Pruning finished work keeps earlier runs' states out of the unique-work query below.
        WorkManager.getInstance(app).pruneWork().result.get()
        RelayQueue(app).enqueueSignal(config, eventId, "test", CanonicalTime.iso())
        RelayWorker.schedule(app)
        var states = emptySet<WorkInfo.State>()
        Phone.awaitMain(10_000) {
            states = WorkManager.getInstance(app).getWorkInfosForUniqueWork("valtezo-relay-drain").get().map { it.state }.toSet()
            // An empty list means the work is not enqueued yet, so it does not count as finished.
            states.isNotEmpty() && states.all { it.isFinished }
        }
        return states to RelayQueue(app).depth()
    }

    @Test
    fun serverAnswerDecidesDeleteDeadLetterOrPause() {
        val config = pair()
        val cases = listOf(
            Triple(200, "{}", setOf(WorkInfo.State.SUCCEEDED) to 0),
            Triple(400, "{}", setOf(WorkInfo.State.FAILED) to 0),
            Triple(402, "{}", setOf(WorkInfo.State.FAILED) to 1),
            Triple(409, """{"code":"AVITO_RELAY_CHANNEL_INACTIVE"}""", setOf(WorkInfo.State.FAILED) to 1),
        )
        for ((index, case) in cases.withIndex()) {
            answers["/v1/relay/events"] = case.first to case.second
            // Drops the row a paused case left behind, so each case drains only its own event.
            RelayQueue(app).nextPending()?.let { RelayQueue(app).delete(it.id) }
            assertEquals("status ${case.first}", case.third, drainOne(config, "event$index"))
        }
        // One request per case shows that every case reached the server exactly once.
        assertEquals(cases.size, received("/v1/relay/events", cases.size).size)
    }

    @Test
    fun serverErrorsAndNetworkFailuresAreRetriedLater() {
        val config = pair()
        answers["/v1/relay/events"] = 503 to "{}"
        RelayQueue(app).enqueueSignal(config, "event1", "test", CanonicalTime.iso())
        RelayWorker.schedule(app)
        received("/v1/relay/events")
        // After a 503 the row stays with attempts raised to 1. It is found only when nextPending
        // is given Long.MAX_VALUE, and the default call returns null.
        Phone.awaitMain(10_000) { RelayQueue(app).nextPending(Long.MAX_VALUE)!!.attempts == 1 }
        val row = RelayQueue(app).nextPending(Long.MAX_VALUE)!!
        assertEquals(1, row.attempts)
        assertEquals(null, RelayQueue(app).nextPending())

        // The pending retry is cancelled so the rescheduled drain is the only one running.
        WorkManager.getInstance(app).cancelUniqueWork("valtezo-relay-drain").result.get()
        RelayQueue(app).retry(row.id, 1, 0)
        // Nothing is expected to listen on loopback port 1, so the send fails at connection and
        // still counts as a second attempt.
        System.setProperty("valtezo.api.base.url", "http://127.0.0.1:1")
        RelayWorker.schedule(app)
        assertEquals(true, Phone.awaitMain(10_000) { RelayQueue(app).nextPending(Long.MAX_VALUE)!!.attempts == 2 })
    }

    @Test
    fun foreignRowsAreDroppedAndStaleOrUnreadablePreviewsSentSignalOnly() {
        val store = SecureConfigStore(app)
        val config = pair()
        // A row for another channel is dropped and never sent.
        RelayQueue(app).enqueueSignal(config.copy(channelId = "fedcba9876543210fedcba98"), "foreign", "test", CanonicalTime.iso())
        store.acceptPreview("v1", 1)
        RelayQueue(app).enqueueNotification(store.load()!!, "stale", CanonicalTime.iso(), preview)
        // Accepting v2 after queuing under v1 makes the first row's preview stale.
        store.acceptPreview("v2", 1)
        RelayQueue(app).enqueueNotification(store.load()!!, "unreadable", CanonicalTime.iso(), preview)
        // After this the test expects the v2 row's stored preview to be unreadable, so it too is
        // sent without one.
        PreviewCipher.clear()
        RelayWorker.schedule(app)
        val events = received("/v1/relay/events", 2)
        assertEquals(listOf("stale", "unreadable"), events.map { it.getString("eventId") })
        for (event in events) {
            assertEquals("signal_only", event.getString("contentMode"))
            assertFalse(event.has("conversationPreview"))
        }
    }
}
