/*
 * Cleans notification text and cuts it to the size limits for senders and messages. Line endings
 * are unified, tabs become spaces, and the text is NFC-composed, stripped of control and
 * bidirectional marks, then trimmed. It is then rebuilt one user-perceived character at a time
 * until the next character would break the code point, UTF-8 byte or line limit.
 */
package ru.valtezo.avito.relay

import java.nio.charset.StandardCharsets
import java.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

object PreviewTextNormalizer {
    fun sender(value: CharSequence?): NormalizedPreviewText =
        normalize(value, maxCodePoints = 120, maxBytes = 512, maxLines = 1, singleLine = true)

    fun message(value: CharSequence?): NormalizedPreviewText =
        normalize(value, maxCodePoints = 1000, maxBytes = 4096, maxLines = 8, singleLine = false)

    private fun normalize(
        value: CharSequence?,
        maxCodePoints: Int,
        maxBytes: Int,
        maxLines: Int,
        singleLine: Boolean,
    ): NormalizedPreviewText {
        if (value == null) return NormalizedPreviewText(null, false)
        val folded = Normalizer.normalize(
            value.toString().replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' '),
            Normalizer.Form.NFC,
        )
        // Drops control characters and bidirectional formatting marks
        val cleaned = buildString(folded.length) {
            folded.codePoints().forEach { codePoint ->
                when {
                    // This branch must come before the control-character range, because that range
                    // includes the newline code point.
                    codePoint == '\n'.code -> append(if (singleLine) ' ' else '\n')
                    codePoint in 0x00..0x1F || codePoint in 0x7F..0x9F -> Unit
                    codePoint == 0x061c || codePoint in 0x200e..0x200f -> Unit
                    codePoint in 0x202a..0x202e || codePoint in 0x2066..0x2069 -> Unit
                    else -> appendCodePoint(codePoint)
                }
            }
        }.trim()
        if (cleaned.isEmpty()) return NormalizedPreviewText(null, false)
        // Walking grapheme boundaries keeps combining marks and surrogate pairs whole when the
        // text is cut.
        val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(cleaned) }
        val out = StringBuilder()
        var truncated = false
        var start = boundaries.first()
        var end = boundaries.next()
        while (end != BreakIterator.DONE) {
            val candidate = cleaned.substring(start, end)
            val next = out.toString() + candidate
            // All three limits are checked on the text as it would be after appending. For a
            // sender of 121 letters, the 121st fails the 120 code point limit, which leaves 120
            // letters and truncated true.
            val withinLimits = next.codePointCount(0, next.length) <= maxCodePoints &&
                next.toByteArray(StandardCharsets.UTF_8).size <= maxBytes &&
                next.count { it == '\n' } + 1 <= maxLines
            if (!withinLimits) {
                truncated = true
                break
            }
            out.append(cleaned, start, end)
            start = end
            end = boundaries.next()
        }
        if (end != BreakIterator.DONE) truncated = true
        // If even the first character breaks a limit, the result is null with truncated true.
        return NormalizedPreviewText(out.toString().takeIf(String::isNotBlank), truncated)
    }
}
