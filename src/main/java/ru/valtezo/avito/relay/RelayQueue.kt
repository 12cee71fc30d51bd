/*
 * Keeps outgoing relay events in a local SQLite table so they can be sent one at a time. Callers
 * enqueue signal or notification events. Accepted previews are encrypted with associated data tied
 * to the channel and event, then stored next to the row. A sender takes the oldest due PENDING row
 * through nextPending and checks it with previewMatches and decryptPreview. It then deletes the
 * row, reschedules it with retry, or strips the preview with downgrade. A second insert with the
 * same channel, schema version and event id is silently ignored.
 */
package ru.valtezo.avito.relay

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Database version 2; opening a version 1 file runs onUpgrade.
 */
class RelayQueue(context: Context) : SQLiteOpenHelper(context, "relay_queue.db", null, 2) {
    override fun onConfigure(db: SQLiteDatabase) {
        // Each connection is opened with write-ahead logging off and foreign key checks on.
        db.disableWriteAheadLogging()
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * The UNIQUE constraint lets enqueue ignore duplicates through CONFLICT_IGNORE, so enqueuing
     * the same event twice is harmless.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE relay_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                channel_id TEXT NOT NULL,
                schema_version INTEGER NOT NULL,
                event_id TEXT NOT NULL,
                kind TEXT NOT NULL,
                source TEXT NOT NULL,
                content_mode TEXT NOT NULL,
                device_id TEXT NOT NULL,
                occurred_at TEXT NOT NULL,
                state TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                next_attempt_at INTEGER NOT NULL DEFAULT 0,
                preview_policy_version TEXT,
                preview_consent_revision INTEGER,
                preview_iv BLOB,
                preview_ciphertext BLOB,
                UNIQUE(channel_id, schema_version, event_id)
            )
            """)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 tables lack the four preview columns, so they are added as nullable and
        // existing rows get NULL in them.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE relay_events ADD COLUMN preview_policy_version TEXT")
            db.execSQL("ALTER TABLE relay_events ADD COLUMN preview_consent_revision INTEGER")
            db.execSQL("ALTER TABLE relay_events ADD COLUMN preview_iv BLOB")
            db.execSQL("ALTER TABLE relay_events ADD COLUMN preview_ciphertext BLOB")
        }
    }

    fun enqueueSignal(config: PairingConfig, eventId: String, kind: String, occurredAt: String) {
        enqueue(config, eventId, kind, occurredAt, null)
    }

    fun enqueueNotification(config: PairingConfig, eventId: String, occurredAt: String, preview: CanonicalPreview?) {
        enqueue(config, eventId, "new_message", occurredAt, preview)
    }

    private fun enqueue(config: PairingConfig, eventId: String, kind: String, occurredAt: String, preview: CanonicalPreview?) {
        // A preview is kept only when the config enables previews and the kind is new_message;
        // enqueueSignal always passes null.
        val acceptedPreview = preview.takeIf { config.previewEnabled && kind == "new_message" }
        // A preview that fails to encrypt falls back to a signal-only event
        val encrypted = acceptedPreview?.let { runCatching { PreviewCipher.encrypt(previewJson(it).toString().toByteArray(Charsets.UTF_8), aad(config.channelId, eventId)) }.getOrNull() }
        // If a row with the same channel, schema version and event id already exists, nothing is
        // written and the earlier row, including its preview, stays as it was.
        writableDatabase.insertWithOnConflict("relay_events", null, ContentValues().apply {
            put("channel_id", config.channelId)
            // This value must agree with the fixed ":2" suffix in aad, or stored previews will not
            // decrypt.
            put("schema_version", 2)
            put("event_id", eventId)
            put("kind", kind)
            put("source", "android_notification")
            // content_mode records whether the preview columns were filled, and the read paths
            // branch on it.
            put("content_mode", if (encrypted == null) "signal_only" else "preview")
            put("device_id", config.deviceId)
            put("occurred_at", occurredAt)
            put("state", "PENDING")
            if (encrypted != null) {
                put("preview_policy_version", config.previewPolicyVersion)
                put("preview_consent_revision", config.previewConsentRevision)
                put("preview_iv", encrypted.iv)
                put("preview_ciphertext", encrypted.ciphertext)
            }
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Returns the lowest-id PENDING row whose next_attempt_at has passed, or null. A row retried
     * with nextAttemptAt = now + 4000 is skipped for four seconds. The getter indexes follow the
     * projection order.
     */
    fun nextPending(nowMillis: Long = System.currentTimeMillis()): RelayQueueRecord? = readableDatabase.query(
        "relay_events",
        arrayOf("id", "channel_id", "event_id", "kind", "device_id", "occurred_at", "attempts", "content_mode", "preview_policy_version", "preview_consent_revision", "preview_iv", "preview_ciphertext"),
        "state = ? AND next_attempt_at <= ?",
        arrayOf("PENDING", nowMillis.toString()),
        null,
        null,
        "id ASC",
        "1"
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else RelayQueueRecord(
            cursor.getLong(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getInt(6),
            cursor.getString(7),
            cursor.getString(8),
            cursor.getInt(9),
            cursor.getBlob(10),
            cursor.getBlob(11)
        )
    }

    fun delete(id: Long) {
        writableDatabase.delete("relay_events", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Only the attempt count and schedule change; state stays PENDING, so nextPending returns the
     * row again once nextAttemptAt passes.
     */
    fun retry(id: Long, attempts: Int, nextAttemptAt: Long) {
        writableDatabase.update("relay_events", ContentValues().apply {
            put("attempts", attempts)
            put("next_attempt_at", nextAttemptAt)
        }, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Signal-only records always match. Preview records match only while previews stay enabled and
     * both the policy version and the consent revision are unchanged since enqueue; otherwise the
     * caller can downgrade the row.
     */
    fun previewMatches(record: RelayQueueRecord, config: PairingConfig): Boolean {
        if (record.contentMode != "preview") return true
        return config.previewEnabled &&
            record.previewPolicyVersion == config.previewPolicyVersion &&
            record.previewConsentRevision == config.previewConsentRevision
    }

    /**
     * Returns null for signal-only rows or missing blobs. Exceptions from decryption or JSON
     * parsing are not caught here.
     */
    fun decryptPreview(record: RelayQueueRecord): CanonicalPreview? {
        if (record.contentMode != "preview") return null
        val iv = record.previewIv ?: return null
        val ciphertext = record.previewCiphertext ?: return null
        val json = JSONObject(String(PreviewCipher.decrypt(iv, ciphertext, aad(record.channelId, record.eventId)), Charsets.UTF_8))
        return CanonicalPreview(
            json.takeUnless { it.isNull("senderLabel") }?.getString("senderLabel"),
            json.takeUnless { it.isNull("messageText") }?.getString("messageText"),
            json.getString("availability"),
            json.getString("format"),
            json.getBoolean("truncated")
        )
    }

    /**
     * Clears one row's preview data but keeps the row, so the event can still be sent as a signal.
     */
    fun downgrade(id: Long) {
        writableDatabase.update("relay_events", ContentValues().apply {
            put("content_mode", "signal_only")
            putNull("preview_policy_version")
            putNull("preview_consent_revision")
            putNull("preview_iv")
            putNull("preview_ciphertext")
        }, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Acts on every row in preview mode, whatever its state or schedule.
     */
    fun downgradeAllPreviews() {
        writableDatabase.update("relay_events", ContentValues().apply {
            put("content_mode", "signal_only")
            putNull("preview_policy_version")
            putNull("preview_consent_revision")
            putNull("preview_iv")
            putNull("preview_ciphertext")
        }, "content_mode = ?", arrayOf("preview"))
    }

    /**
     * Counts all PENDING rows, including those still waiting for their next_attempt_at.
     */
    fun depth(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM relay_events WHERE state = 'PENDING'", null)
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    companion object {
        /**
         * Keys and null handling must match what decryptPreview reads back. RelayApi sends the
         * same JSON as the event's conversationPreview.
         */
        internal fun previewJson(preview: CanonicalPreview): JSONObject = JSONObject()
            .put("senderLabel", preview.senderLabel ?: JSONObject.NULL)
            .put("messageText", preview.messageText ?: JSONObject.NULL)
            .put("availability", preview.availability)
            .put("format", preview.format)
            .put("truncated", preview.truncated)
    }

    // Associated data binds the ciphertext to its channel, event and schema version
    private fun aad(channelId: String, eventId: String): ByteArray =
        "$channelId:$eventId:2".toByteArray(Charsets.UTF_8)
}
