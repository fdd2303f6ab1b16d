/*
 * Polls the server for notifications newer than a stored last_id and posts them locally. schedule
 * enqueues the periodic run. doWork reads the marker from the notify preferences, fetches, shows
 * and advances it. show builds the channel, the tap intent and the notification, and FcmService
 * calls it as well. cancel stops the work and wipes the preferences, so the next scheduled run
 * counts as a first run again.
 */
package com.zalveria.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zalveria.app.MainActivity
import com.zalveria.app.R
import com.zalveria.app.ui.Palette
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import java.util.concurrent.TimeUnit

/**
 * دریافت اعلان‌ها بدون سرویس گوگل: هر ~۱۵ دقیقه یک‌بار اعلان‌های جدید را از سرور
 * می‌پرسد و به‌صورت محلی notification می‌دهد.
 */
class PullWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Every path returns success except a zero response code, so WorkManager retries only then;
     * other failures wait for the next period.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        Session.init(ctx)
        if (Session.token == null) return Result.success()   // کاربر خارج شده → کاری نکن

        val prefs = ctx.getSharedPreferences("notify", Context.MODE_PRIVATE)
        // -1 marks a first run. FcmService reads the same key with default 0, so a push stored
        // before the first poll makes this run a normal one.
        val last = prefs.getInt("last_id", -1)
        // در نخستین اجرا (last = -1) از ۰ می‌پرسیم.
        val r = Api.get("notifications/pull?after=" + last.coerceAtLeast(0))
        if (!r.ok) return if (r.code == 0) Result.retry() else Result.success()

        val json = r.json ?: return Result.success()
        // نخستین اجرا فقط نشانگر last_id را می‌گیرد — اعلان نمایش نده.
        if (last >= 0) {
            val data = json.optJSONArray("data")
            if (data != null) {
                // last_id دوباره خوانده می‌شود تا اعلانی که FcmService نشان داده دوبار نمایش داده نشود.
                val shown = prefs.getInt("last_id", last)
                // جدید→قدیم آمده؛ نمایش قدیم→جدید تا آخرین در بالا بماند.
                for (i in data.length() - 1 downTo 0) {
                    val n = data.optJSONObject(i) ?: continue
                    // With shown = 42 and ids 44, 43, 42 in the array, the reverse loop posts 43
                    // and then 44, and skips 42.
                    if (n.optInt("id") > shown) {
                        val id = n.optInt("id"); val type = n.optString("type")
                        val text = n.optString("text"); val url = n.optString("url")
                        show(ctx, id, type, text, url)
                    }
                }
            }
        }
        // Takes the larger of the server's last_id and the value stored now, so the marker never
        // moves backwards. For example, a server value of 40 with 42 stored by FcmService keeps
        // 42. A missing last_id reads as 0 and leaves the stored value unchanged.
        prefs.edit().putInt("last_id", maxOf(json.optInt("last_id"), prefs.getInt("last_id", last))).apply()
        return Result.success()
    }

    companion object {
        private const val CHANNEL = "motivation"
        private const val WORK = "pull-notifications"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<PullWorker>(15, TimeUnit.MINUTES)  // کمینهٔ اندروید
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE keeps a single periodic job under WORK, so repeated schedule calls change
            // that job instead of adding another.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        /** کار دوره‌ای را لغو و نشانگر last_id را ریست کن. */
        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
            // Clearing removes last_id, so the next doWork starts at -1 and only records the
            // marker without posting anything.
            ctx.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().clear().apply()
        }

        /**
         * اعلان محلی. نماد stat تک‌رنگ + رنگ تم.
         */
        fun show(ctx: Context, id: Int, type: String, text: String, url: String?) {
            // From API 33 the permission is granted at runtime. Without it the method returns
            // quietly, while callers still advance last_id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return

            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // IMPORTANCE_DEFAULT → صدا + ظاهر در نوار بالا، ولی بر خلاف HIGH سرِ صفحه نمی‌پرد.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                // The channel is created only when absent, so edits to its name or importance here
                // don't reach an install that already has it.
                val ch = NotificationChannel(
                    CHANNEL, "یادآورها و اعلان‌ها",
                    NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "یادآور تمرین و رژیم، جایزه زنجیره و فعالیت دوستان"
                nm.createNotificationChannel(ch)
            }

            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The literal text null is skipped too, since a JSON null read through optString
                // can arrive as that string.
                if (!url.isNullOrBlank() && url != "null") data = Uri.parse(url)
            }
            // Using id as the request code keeps each notification's PendingIntent separate, so
            // one url doesn't overwrite another.
            val pi = PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val title = when (type) {
                "follow"        -> "👤 دنبال‌کننده جدید"
                "reward"        -> "🎁 جایزه گرفتی!"
                "story_comment" -> "💬 نظر روی استوری"
                "motivation"    -> "🔥 کالریتو"
                "like"          -> "❤️ لایک جدید"
                "comment"       -> "💬 نظر جدید"
                "message"       -> "✉️ پیام جدید"
                else            -> "کالریتو"
            }

            val notif = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(Palette.pool.toArgb())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            try {
                // Offsetting by 1000 still maps one id to one slot, so the same item arriving from
                // push and poll replaces rather than stacks.
                NotificationManagerCompat.from(ctx).notify(id + 1000, notif)
            } catch (e: SecurityException) {
                // اجازه لغو شده → نادیده بگیر.
            }
        }

    }
}
