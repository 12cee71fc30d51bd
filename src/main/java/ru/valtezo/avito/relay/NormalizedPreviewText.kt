package ru.valtezo.avito.relay

/**
 * Holds a possibly null text together with a flag saying whether it was shortened.
 */
data class NormalizedPreviewText(val value: String?, val truncated: Boolean)
