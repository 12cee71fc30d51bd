package ru.valtezo.avito.relay

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Delivers queued events to the relay server. The base URL is BuildConfig.VALTEZO_API_BASE_URL,
 * unless the system property valtezo.api.base.url points elsewhere (runs and tests on this machine).
 */
object RelayApi {
    /** The server's HTTP status and, for an error, the `code` of its JSON body. */
    data class Response(val status: Int, val code: String?)

    fun sendEvent(config: PairingConfig, record: RelayQueueRecord, conversationPreview: CanonicalPreview?): Response {
        val body = JSONObject()
            .put("schemaVersion", 2)
            .put("channelId", record.channelId)
            .put("eventId", record.eventId)
            .put("kind", record.kind)
            .put("source", "android_notification")
            .put("contentMode", record.contentMode)
            .put("deviceId", record.deviceId)
            .put("occurredAt", record.occurredAt)
            .put("previewPolicyVersion", record.previewPolicyVersion ?: JSONObject.NULL)
            .put("previewConsentRevision", record.previewConsentRevision)
        if (conversationPreview != null) {
            body.put("conversationPreview", RelayQueue.previewJson(conversationPreview))
        }
        val (status, answer) = post("/v1/relay/events", config.relayToken, body)
        return Response(status, answer.takeUnless { it.isNull("code") }?.getString("code"))
    }

    /** Posts the body with the relay token as Bearer credential; any answer's body is read as JSON. */
    internal fun post(path: String, relayToken: String, body: JSONObject): Pair<Int, JSONObject> {
        val baseUrl = System.getProperty("valtezo.api.base.url") ?: BuildConfig.VALTEZO_API_BASE_URL
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $relayToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }
            return status to (runCatching { JSONObject(text!!) }.getOrNull() ?: JSONObject())
        } finally {
            connection.disconnect()
        }
    }
}
