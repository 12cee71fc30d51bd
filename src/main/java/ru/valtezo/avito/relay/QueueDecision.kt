/*
 * Names the possible decisions for a queued item, including four distinct pause reasons.
 */
package ru.valtezo.avito.relay

enum class QueueDecision {
    DELETE,
    RETRY,
    DEAD_LETTER,
    PAUSE_QUOTA,
    PAUSE_INACTIVE,
    PAUSE_AUTH,
    PAUSE_RECONCILIATION,
}
