package ru.valtezo.avito.relay

/**
 * A preview sealed by PreviewCipher: the GCM IV and the ciphertext, stored side by side.
 */
class EncryptedPreview(val iv: ByteArray, val ciphertext: ByteArray)
