/*
 * Checks SecureConfigStore.savePairingCode's validation against a stored pairing with consent.
 * Each malformed code must fail and leave the stored pairing and consent exactly as they were. A
 * later valid code with padding and optional fields then replaces the pairing. It keeps the device
 * ID and clears the preview consent.
 */
package ru.valtezo.avito.relay

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SecureConfigStoreTest : AppTest() {
    @Test
    fun pairingCodeRulesRejectWithoutTouchingTheStoredPairing() {
        val store = SecureConfigStore(app)
        val saved = store.savePairingCode(pairingCode())
        store.acceptPreview("v1", 1)
        // Builds a variant of the valid pairing code with one change applied to its JSON.
        fun code(change: JSONObject.() -> Unit) = JSONObject(pairingCode()).apply(change).toString()
        val rejected = listOf(
            "not json",
            code { remove("relayToken") },
            code { put("unexpected", 1) },
            code { put("pairingSchemaVersion", 2) },
            code { put("requestedContentMode", "full") },
            code { put("previewConsentRevision", -1) },
            code { put("channelId", CHANNEL.drop(1)) },
            code { put("channelId", CHANNEL.dropLast(1) + "g") },
            code { put("relayToken", TOKEN.dropLast(1)) },
            code { put("relayToken", TOKEN.dropLast(1) + "=") },
        )
        for (bad in rejected) assertTrue(bad, runCatching { store.savePairingCode(bad) }.isFailure)
        // After every failure the store still holds the first pairing with the v1/1 consent.
        assertEquals(saved.copy(previewPolicyVersion = "v1", previewConsentRevision = 1), store.load())

        // Optional fields and padding are accepted; a new pairing keeps the device id and drops consent.
        val again = store.savePairingCode(code {
            put("channelId", " ${CHANNEL.uppercase()} ")
            put("requestedContentMode", "preview")
            put("previewConsentRevision", 0)
            put("credentialVersion", 1)
        })
        // Surrounding spaces are trimmed, while the uppercase hex is kept as given.
        assertEquals(CHANNEL.uppercase(), again.channelId)
        assertEquals(saved.deviceId, again.deviceId)
        assertFalse(store.load()!!.previewEnabled)
    }
}
