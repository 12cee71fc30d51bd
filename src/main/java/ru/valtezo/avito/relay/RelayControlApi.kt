/*
 * Wraps the relay server's two control endpoints. Each call builds a JSON body naming the channel
 * and device from the PairingConfig and sends it through RelayApi.post with the relay token. Any
 * status other than 200 is treated as failure and thrown as IllegalStateException. Only heartbeat
 * reads the answer, which it maps into a RelayServerState.
 */
package ru.valtezo.avito.relay

import android.content.Context
import org.json.JSONObject

/**
 * The relay server's control calls: the heartbeat that reports the app's state and returns the
 * channel's preview policy, and the registration of the owner's preview consent.
 */
object RelayControlApi {
    /**
     * Reports the current RelayQueue depth, NotificationClassifier.VERSION and the app's version
     * name, so each heartbeat reflects the queue at the moment it is sent.
     */
    fun heartbeat(context: Context, credentials: PairingConfig): RelayServerState {
        val body = JSONObject()
            .put("channelId", credentials.channelId)
            .put("deviceId", credentials.deviceId)
            .put("queueDepth", RelayQueue(context).depth())
            .put("classifierVersion", NotificationClassifier.VERSION)
            .put("appVersion", BuildConfig.VERSION_NAME)
        val (status, answer) = RelayApi.post("/v1/relay/heartbeat", credentials.relayToken, body)
        // RelayApi.post returns every status rather than throwing, so this check is what turns a
        // non-200 answer into an exception for the caller.
        check(status == 200) { "heartbeat answered $status" }
        // RelayApi.post substitutes an empty JSONObject for a body that is not JSON, so a 200
        // without requestedContentMode or either display name still fails here with a
        // JSONException. A missing or JSON-null previewPolicyVersion becomes null, and a missing
        // revision becomes 0.
        return RelayServerState(
            requestedContentMode = answer.getString("requestedContentMode"),
            previewPolicyVersion = answer.takeUnless { it.isNull("previewPolicyVersion") }?.getString("previewPolicyVersion"),
            previewConsentRevision = answer.optInt("previewConsentRevision", 0),
            organizationDisplayName = answer.getString("organizationDisplayName"),
            channelDisplayName = answer.getString("channelDisplayName"),
        )
    }

    /** Throws unless the server registered the consent (or its refusal). */
    fun registerPreviewConsent(credentials: PairingConfig, policyVersion: String, revision: Int, accepted: Boolean) {
        val body = JSONObject()
            .put("channelId", credentials.channelId)
            .put("deviceId", credentials.deviceId)
            .put("previewPolicyVersion", policyVersion)
            .put("previewConsentRevision", revision)
            .put("accepted", accepted)
        val (status, answer) = RelayApi.post("/v1/relay/preview-consent", credentials.relayToken, body)
        // optString gives an empty code when the error body has none, so the message still carries
        // the status.
        check(status == 200) { "preview consent answered $status ${answer.optString("code")}" }
    }
}
