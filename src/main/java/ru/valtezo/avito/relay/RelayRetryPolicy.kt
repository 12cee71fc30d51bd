/*
 * Turns a relay HTTP status and error code into a QueueDecision and gives the exponential backoff
 * delay used when retrying.
 */
package ru.valtezo.avito.relay

object RelayRetryPolicy {
    /**
     * A 409 response is decided by its code. Unknown 409 codes and unlisted statuses fall to
     * DEAD_LETTER, while 429 and any 5xx status give RETRY.
     */
    fun forHttp(status: Int, code: String?): QueueDecision = when {
        status == 200 -> QueueDecision.DELETE
        status == 400 || status == 413 -> QueueDecision.DEAD_LETTER
        status == 402 -> QueueDecision.PAUSE_QUOTA
        status == 403 || status == 404 -> QueueDecision.PAUSE_AUTH
        status == 409 && code == "AVITO_RELAY_CHANNEL_INACTIVE" -> QueueDecision.PAUSE_INACTIVE
        status == 409 && code == "AVITO_RELAY_RECONCILIATION_REQUIRED" -> QueueDecision.PAUSE_RECONCILIATION
        status == 409 && code == "AVITO_RELAY_DEVICE_MISMATCH" -> QueueDecision.PAUSE_AUTH
        status == 429 || status >= 500 -> QueueDecision.RETRY
        else -> QueueDecision.DEAD_LETTER
    }

    /**
     * The delay doubles from one second and is capped at attempt 8. Attempt 3 gives 8000 ms,
     * attempt 12 gives 256000 ms, and a negative attempt gives 1000 ms.
     */
    fun retryDelayMillis(attempt: Int): Long {
        val bounded = attempt.coerceIn(0, 8)
        return (1L shl bounded) * 1_000L
    }
}
