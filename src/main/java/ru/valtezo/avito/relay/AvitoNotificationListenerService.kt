package ru.valtezo.avito.relay

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.util.UUID

class AvitoNotificationListenerService : NotificationListenerService() {
    private val packageVerifier by lazy { AvitoPackageVerifier(this) }
    private val episodeStore by lazy { NotificationEpisodeStore(this) }
    private val relayQueue by lazy { RelayQueue(this) }
    private val configStore by lazy { SecureConfigStore(this) }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Trust is checked before any notification content is read; any result other than TRUSTED
        // ends processing here.
        val sourceTrust = packageVerifier.verify(sbn)
        calibrationAudit(sbn, "source_trust=$sourceTrust")
        if (sourceTrust != SourceTrust.TRUSTED) return

        val notification = sbn.notification
        val metadata = technicalMetadata(notification)
        calibrationAudit(sbn, "shape=${auditShape(metadata)}")
        val classification = NotificationClassifier.classify(metadata)
        calibrationAudit(sbn, "classification=$classification")
        // UNKNOWN_EVENT_FORMAT is dropped just like NOT_QUALIFIED; only QUALIFIED_MESSAGE goes on.
        if (classification != Classification.QUALIFIED_MESSAGE) return

        // A random UUID without its four hyphens gives a 32-hex-digit id. It is kept only if no
        // episode is already open for sbn.key.
        val eventId = UUID.randomUUID().toString().replace("-", "")
        // The episode opens before the config loads, so a post that finds no pairing still holds
        // the key until the notification is removed.
        if (!episodeStore.openIfNew(sbn.key, eventId, System.currentTimeMillis())) {
            calibrationAudit(sbn, "episode=duplicate")
            return
        }
        calibrationAudit(sbn, "episode=opened")
        // Any failure while loading the config counts as missing pairing.
        val config = runCatching { configStore.load() }.getOrNull()
        if (config == null) {
            calibrationAudit(sbn, "delivery=missing_pairing")
            return
        }
        val preview = if (config.previewEnabled) {
            // A failed extraction leaves the preview null, and the event is still queued.
            runCatching { NotificationPreviewExtractor.extract(notification, metadata.template) }.getOrNull()
        } else null
        relayQueue.enqueueNotification(config, eventId, CanonicalTime.iso(), preview)
        calibrationAudit(sbn, "delivery=queued")
        // Scheduled only after the item is queued.
        RelayWorker.schedule(this)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Removal checks the package name only, not full trust. Closing the key lets a later post
        // with the same key open a new episode.
        if (sbn.packageName == AvitoPackageVerifier.AVITO_PACKAGE) episodeStore.close(sbn.key)
    }

    private fun calibrationAudit(sbn: StatusBarNotification, decision: String) {
        Log.i(CALIBRATION_TAG, "key=${sbn.key} $decision")
    }

    private fun technicalMetadata(notification: Notification) = NotificationTechnicalMetadata(
        channelId = notification.channelId,
        category = notification.category,
        template = notification.extras.getString(Notification.EXTRA_TEMPLATE),
        ongoing = notification.flags and Notification.FLAG_ONGOING_EVENT != 0,
        groupSummary = notification.flags and Notification.FLAG_GROUP_SUMMARY != 0,
    )

    private fun auditShape(metadata: NotificationTechnicalMetadata): String = "category=${metadata.category ?: "null"},channel=${metadata.channelId ?: "null"},template=${metadata.template ?: "null"},ongoing=${metadata.ongoing},groupSummary=${metadata.groupSummary}"

    companion object { private const val CALIBRATION_TAG = "ValtezoRelayCalibration" }
}
