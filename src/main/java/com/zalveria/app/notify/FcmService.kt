/*
 * Shows a local notification for each incoming push whose numeric id is newer than last_id in the
 * notify preferences, then advances that marker. PullWorker shares the same marker, so an item
 * shown here is not posted again. A refreshed token is handed to Push.send.
 */
package com.zalveria.app.notify

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * دریافت پوش FCM: اگر id پیام از آخرین id نمایش‌داده بزرگ‌تر باشد، اعلان محلی
 * نمایش داده و last_id به‌روز می‌شود. توکن جدید → ارسال با Push.
 */
class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val idStr = data["id"] ?: return
        val id = idStr.toIntOrNull() ?: return
        val prefs = applicationContext.getSharedPreferences("notify", Context.MODE_PRIVATE)
        val last = prefs.getInt("last_id", 0)
        // A missing marker reads as 0, and an id equal to the stored one counts as already shown.
        if (id <= last) return
        PullWorker.show(applicationContext, id, data["type"] ?: "", data["text"] ?: "", data["url"])
        prefs.edit().putInt("last_id", id).apply()
    }

    /** توکن جدید → ارسال با Push. */
    override fun onNewToken(token: String) {
        Push.send(applicationContext, token)
    }
}
