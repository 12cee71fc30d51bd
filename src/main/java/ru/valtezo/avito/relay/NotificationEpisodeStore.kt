package ru.valtezo.avito.relay

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Open episodes live in SQLite, so duplicate suppression survives service restarts.
 */
class NotificationEpisodeStore(context: Context) : SQLiteOpenHelper(context, "notification_episodes.db", null, 1) {
    override fun onConfigure(db: SQLiteDatabase) { db.disableWriteAheadLogging() }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE open_episodes (
                notification_key TEXT PRIMARY KEY,
                event_id TEXT NOT NULL,
                opened_at INTEGER NOT NULL
            )""")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Opens an episode for the notification key; returns false if one is already open for that key. */
    fun openIfNew(notificationKey: String, eventId: String, openedAt: Long): Boolean {
        // opened_at holds the caller's epoch milliseconds.
        val values = ContentValues().apply {
            put("notification_key", notificationKey)
            put("event_id", eventId)
            put("opened_at", openedAt)
        }
        // CONFLICT_IGNORE keeps the existing episode and atomically enforces one open episode per key.
        return writableDatabase.insertWithOnConflict("open_episodes", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /**
     * Closing a key that has no open episode deletes nothing.
     */
    fun close(notificationKey: String) {
        writableDatabase.delete("open_episodes", "notification_key = ?", arrayOf(notificationKey))
    }
}
