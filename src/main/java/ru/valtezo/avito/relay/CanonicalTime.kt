package ru.valtezo.avito.relay

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder

object CanonicalTime {
    /**
     * appendInstant(3) always prints UTC with exactly three fraction digits, so a whole second
     * ends in ".000Z".
     */
    private val formatter = DateTimeFormatterBuilder().appendInstant(3).toFormatter()
    fun iso(instant: Instant = Instant.now()): String = formatter.format(instant)
}
