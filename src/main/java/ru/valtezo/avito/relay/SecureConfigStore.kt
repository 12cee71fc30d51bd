/*
 * Persists a pairing's channel id, device id and relay token in private shared preferences,
 * keeping the token only as AES-GCM ciphertext under a key held in the Android keystore.
 * savePairingCode validates a JSON pairing code, encrypts the token and writes everything in one
 * edit. load rebuilds a PairingConfig and decrypts the token on every call. Preview consent is a
 * separate policy-version and revision pair: acceptPreview sets it, while clearPreview, a new
 * pairing and clear remove it. clear wipes all preferences and deletes the key, so the next
 * encryption generates a fresh key.
 */
package ru.valtezo.avito.relay

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureConfigStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("relay_config", Context.MODE_PRIVATE)
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Malformed JSON throws from the JSONObject constructor, and each failed require throws
     * IllegalArgumentException; a code carrying an extra field such as "note" is rejected by the
     * allowed-fields check. The optional fields are validated but never stored.
     */
    fun savePairingCode(rawCode: String): PairingConfig {
        val json = JSONObject(rawCode)
        val fields = json.keys().asSequence().toSet()
        require(fields.containsAll(REQUIRED_PAIRING_FIELDS))
        require(fields.all { it in ALLOWED_PAIRING_FIELDS })
        require(json.getInt("pairingSchemaVersion") == 1)
        // optString yields an empty string for a missing key, so a blank mode counts as absent.
        val mode = json.optString("requestedContentMode").takeIf { it.isNotBlank() }
        require(mode == null || mode == "signal_only" || mode == "preview")
        require(!json.has("previewConsentRevision") || json.getInt("previewConsentRevision") >= 0)
        val channelId = json.getString("channelId").trim()
        val relayToken = json.getString("relayToken").trim()
        // The checks run after trimming: the channel id must be exactly 24 hex characters and the
        // token exactly 43 characters from the URL-safe base64 alphabet.
        require(Regex("^[0-9a-fA-F]{24}$").matches(channelId))
        require(Regex("^[A-Za-z0-9_-]{43}$").matches(relayToken))
        val (iv, ciphertext) = encrypt(relayToken.toByteArray())
        // An existing device id is reused, so re-pairing keeps it; a random UUID is created only
        // when none is stored.
        val deviceId = preferences.getString("device_id", null) ?: UUID.randomUUID().toString()
        preferences.edit()
            .putString("channel_id", channelId)
            .putString("device_id", deviceId)
            .putString("credential_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .putString("credential_ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            // A new pairing never inherits the previous pairing's preview consent.
            .remove("preview_policy_version")
            .remove("preview_consent_revision")
            .apply()
        return PairingConfig(channelId, relayToken, deviceId)
    }

    /**
     * Returns null when any of the four required strings is missing, but decryption failures
     * propagate as exceptions, which RelayWorker absorbs with runCatching. A missing revision
     * reads as 0, a value acceptPreview never stores.
     */
    fun load(): PairingConfig? {
        val channelId = preferences.getString("channel_id", null) ?: return null
        val deviceId = preferences.getString("device_id", null) ?: return null
        val encodedIv = preferences.getString("credential_iv", null) ?: return null
        val encodedCiphertext = preferences.getString("credential_ciphertext", null) ?: return null
        val iv = Base64.decode(encodedIv, Base64.NO_WRAP)
        val ciphertext = Base64.decode(encodedCiphertext, Base64.NO_WRAP)
        return PairingConfig(
            channelId = channelId,
            relayToken = String(decrypt(iv, ciphertext)),
            deviceId = deviceId,
            previewPolicyVersion = preferences.getString("preview_policy_version", null),
            previewConsentRevision = preferences.getInt("preview_consent_revision", 0),
        )
    }

    fun acceptPreview(policyVersion: String, consentRevision: Int) {
        require(policyVersion.isNotBlank())
        // A revision of zero would be indistinguishable from no stored consent.
        require(consentRevision > 0)
        // Both values are written in a single edit.
        preferences.edit()
            .putString("preview_policy_version", policyVersion)
            .putInt("preview_consent_revision", consentRevision)
            .apply()
    }

    fun clearPreview() {
        preferences.edit()
            .remove("preview_policy_version")
            .remove("preview_consent_revision")
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
        keyStore.deleteEntry(CREDENTIAL_ALIAS)
    }

    /**
     * Reuses the key stored under the alias, or else generates a 256-bit AES key limited to GCM
     * mode without padding.
     */
    private fun credentialKey(): SecretKey {
        (keyStore.getKey(CREDENTIAL_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                CREDENTIAL_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * No IV is passed in, so the cipher generates one; it is read back from cipher.iv and must be
     * stored with the ciphertext, which carries the GCM tag.
     */
    private fun encrypt(plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, credentialKey())
        return cipher.iv to cipher.doFinal(plaintext)
    }

    /**
     * The tag length is 128 bits, and doFinal throws if the IV or ciphertext was altered or the
     * key was replaced.
     */
    private fun decrypt(iv: ByteArray, ciphertext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, credentialKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(ciphertext)
    }

    companion object {
        private const val CREDENTIAL_ALIAS = "valtezo_relay_credential_v1"
        private val REQUIRED_PAIRING_FIELDS = setOf(
            "pairingSchemaVersion",
            "channelId",
            "relayToken",
        )
        /**
         * Any field outside this set makes savePairingCode reject the code.
         */
        private val ALLOWED_PAIRING_FIELDS = REQUIRED_PAIRING_FIELDS + setOf(
            "credentialVersion",
            "requestedContentMode",
            "previewPolicyVersion",
            "previewConsentRevision",
        )
    }
}
