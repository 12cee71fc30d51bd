package ru.valtezo.avito.relay

/**
 * The listener relays only QUALIFIED_MESSAGE; the other two values just stop processing.
 */
enum class Classification { QUALIFIED_MESSAGE, NOT_QUALIFIED, UNKNOWN_EVENT_FORMAT }
