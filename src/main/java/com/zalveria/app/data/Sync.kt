package com.zalveria.app.data

import android.content.Context
import com.zalveria.app.tracking.PendingStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * همگام‌سازی فعالیت‌های ذخیره‌شدهٔ این دستگاه با سرور:
 * رکوردها را دسته‌ای به POST activity/sync می‌فرستد و رکوردهای ذخیره‌شده را از صف حذف می‌کند.
 */
object Sync {

    /** حداکثر ۵۰ رکورد در صف را می‌فرستد؛ اگر سرور چیزی ذخیره کرده باشد true برمی‌گرداند. */
    suspend fun flush(context: Context): Boolean {
        val pending = PendingStore(context)
        val all = pending.all()
        if (all.length() == 0) return false

        // حداکثر ۵۰ رکورد در هر فراخوانی؛ بقیه در صف می‌مانند تا فراخوانی بعدی.
        val max = minOf(all.length(), 50)
        val batch = JSONArray()
        for (i in 0 until max) batch.put(all.getJSONObject(i))

        val body = JSONObject().put("activities", batch)

        val result = Api.post("activity/sync", body)
        if (!result.ok) return false

        // Only IDs echoed in "saved" leave the queue. If "saved" is missing, the whole batch stays
        // and is resent next time.
        val saved = result.json?.optJSONArray("saved") ?: return false
        val ids = (0 until saved.length()).map { saved.getString(it) }
        pending.remove(ids)
        // A successful response with an empty "saved" array still returns false.
        return saved.length() > 0
    }
}
