/*
 * Runs a foreground location service that feeds GPS fixes, step-counter readings and a
 * once-per-second clock tick into TrackerHub while a workout is active. Intents built by send
 * reach onStartCommand, which routes start, pause, resume and stop. begin registers the listeners,
 * takes a partial wake lock and starts the ticker. shutdown closes the session in TrackerHub and
 * then lets release undo that setup. The registered flag is the shared state that stops begin from
 * registering twice and lets release skip unregistering when nothing was set up.
 */
package com.zalveria.app.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalveria.app.MainActivity
import com.zalveria.app.R

/**
 * Tras la pantalla: servicio de primer plano, wake lock, sensores y un
 * reloj — todo aparcado mientras no haya entrenamiento en marcha.
 */
class TrackerService : Service(), LocationListener, SensorEventListener {

    /**
     * Main-looper handler, so the ticker runs on the main thread, as do the GPS callbacks
     * requested with the same looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * True from the end of begin's registration until release, so a repeated ACTION_START does not
     * add the listeners a second time.
     */
    private var registered = false

    /**
     * Ticks once a second and refreshes the notification when the wall-clock second is a multiple
     * of 5: now = 12_345_000 gives 12_345 % 5 == 0 and a refresh, while 12_346_000 gives remainder
     * 1 and no refresh.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            TrackerHub.use { it.tick(now) }
            if (now / 1000 % 5L == 0L) updateNotification()
            // Reschedules only while a session is active, so the loop ends by itself after the hub
            // stops.
            if (TrackerHub.isActive) handler.postDelayed(this, 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // The intent cannot be null here because its action matched, and a missing mode
                // extra becomes "auto".
                begin(intent?.getStringExtra(EXTRA_MODE) ?: "auto")
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> {
                TrackerHub.use { it.pause(System.currentTimeMillis()) }
                return START_NOT_STICKY
            }
            ACTION_RESUME -> {
                TrackerHub.use { it.resume(System.currentTimeMillis()) }
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                shutdown()
                return START_NOT_STICKY
            }
        }
        // A null intent or an unknown action stops the service when there is no active session to
        // track.
        if (!TrackerHub.isActive) shutdown()
        return START_NOT_STICKY
    }

    private fun begin(mode: String) {
        // Each start arrives through startForegroundService, which needs a startForeground call
        // even when tracking is already running, so only the promotion is repeated.
        if (registered) {
            startForegroundCompat()
            return
        }
        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        val step = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // Steps count only when the sensor exists and, from API 29, ACTIVITY_RECOGNITION is
        // granted; below 29 the permission is not checked.
        val stepsUsable = step != null &&
            (Build.VERSION.SDK_INT < 29 ||
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACTIVITY_RECOGNITION,
                ) == PackageManager.PERMISSION_GRANTED)
        // The session starts before the foreground promotion, so the first notification reads its
        // values, and the catch in startForegroundCompat can finish it.
        TrackerHub.begin(mode, stepsUsable, System.currentTimeMillis())
        startForegroundCompat()

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Acquired with no timeout, so the lock is held until release runs.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalveria:tracking")
            .apply { acquire() }

        if (stepsUsable) {
            sensorManager.registerListener(this, step, SensorManager.SENSOR_DELAY_NORMAL)
        }
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Without fine-location permission or an enabled GPS provider, the session still runs on
        // steps and ticks alone.
        val allowed = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED && locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER,
        )
        if (allowed) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper(),
            )
        }
        registered = true
        // Removing any pending tick before posting keeps two ticker chains from running at once.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun shutdown() {
        // The session is finished before release, while the service is still in the foreground.
        TrackerHub.finish(this, System.currentTimeMillis())
        release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Safe to run twice, because the second call finds registered false and wakeLock null.
     */
    private fun release() {
        handler.removeCallbacks(ticker)
        if (registered) {
            (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
            (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
            registered = false
        }
        // The isHeld check avoids releasing a lock that is not held, which throws.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    // --- GPS -----------------------------------------------------------------

    override fun onLocationChanged(location: Location) {
        TrackerHub.use {
            it.onLocation(
                location.latitude, location.longitude,
                if (location.hasAccuracy()) location.accuracy else 10f,
                System.currentTimeMillis(),
            )
        }
    }

    @Deprecated("Required on API < 30")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    // --- Pasos ---------------------------------------------------------------

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            TrackerHub.use {
                // The step counter reports a cumulative total as a float, so it is truncated to
                // Long before it reaches the hub.
                it.onStepCounter(event.values[0].toLong(), System.currentTimeMillis())
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // --- Notificación --------------------------------------------------------

    private fun startForegroundCompat() {
        val notification = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the location foreground type is declared; a SecurityException here
                // drops the session and stops the service.
                startForeground(
                    NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (error: SecurityException) {
            // Sin permiso de localización: se descarta la sesión.
            TrackerHub.finish(this, System.currentTimeMillis())
            stopSelf()
        }
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on the first build, and later builds reuse it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }
        // SINGLE_TOP reuses a MainActivity already on top of the stack, and the flags mark the
        // intent immutable and refresh any existing PendingIntent.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Example: distanceM 5210.0 and movingSeconds 754 give the text "5.21 km  ·  12:34".
        val km = (TrackerHub.use { it.distanceM } ?: 0.0) / 1000.0
        val seconds = TrackerHub.use { it.movingSeconds } ?: 0
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_run)
            .setContentTitle(getString(R.string.tracking_title))
            .setContentText("%.2f km  ·  %d:%02d".format(km, seconds / 60, seconds % 60))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .build()
    }

    private fun updateNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        const val ACTION_START = "com.zalveria.app.START"
        const val ACTION_PAUSE = "com.zalveria.app.PAUSE"
        const val ACTION_RESUME = "com.zalveria.app.RESUME"
        const val ACTION_STOP = "com.zalveria.app.STOP"
        const val EXTRA_MODE = "mode"
        private const val CHANNEL = "tracking"
        private const val NOTIFICATION_ID = 4101

        /**
         * Only START goes through startForegroundService, matching begin's startForeground call.
         * The other actions use startService and carry no foreground obligation.
         */
        fun send(context: Context, action: String, mode: String? = null) {
            val intent = Intent(context, TrackerService::class.java)
                .setAction(action)
            mode?.let { intent.putExtra(EXTRA_MODE, it) }
            if (action == ACTION_START) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
