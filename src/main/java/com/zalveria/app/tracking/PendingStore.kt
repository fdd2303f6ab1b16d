/*
 * Queues JSON payloads in one SQLite table until they can be sent: add stores or replaces a row by
 * uuid, all reads the oldest rows, and remove deletes rows by uuid. Each method is synchronized on
 * the instance.
 */
package com.zalveria.app.tracking

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Offline outbox: payloads waiting for the server, keyed by uuid so a
// re-added payload replaces the earlier copy.
class PendingStore(context: Context) : SQLiteOpenHelper(context.applicationContext, "tracker.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE pending (uuid TEXT PRIMARY KEY, json TEXT NOT NULL, created INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun add(uuid: String, json: JSONObject) {
        val values = ContentValues().apply {
            put("uuid", uuid)
            put("json", json.toString())
            put("created", System.currentTimeMillis())
        }
        // Replacing on the uuid key also resets created, so a re-added payload moves to the back
        // of the queue.
        writableDatabase.insertWithOnConflict("pending", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    @Throws(JSONException::class)
    fun all(): JSONArray {
        val arr = JSONArray()
        // Returns at most the 50 oldest rows, so callers must remove sent uuids to reach later
        // ones.
        readableDatabase.rawQuery("SELECT json FROM pending ORDER BY created ASC LIMIT 50", null).use { c ->
            while (c.moveToNext()) arr.put(JSONObject(c.getString(0)))
        }
        return arr
    }

    @Synchronized
    fun remove(uuids: List<String>) {
        // An empty list deletes nothing, and unknown uuids are ignored.
        for (u in uuids) writableDatabase.delete("pending", "uuid = ?", arrayOf(u))
    }
}
