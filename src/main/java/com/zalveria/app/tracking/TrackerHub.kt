/*
 * Shares one TrackerEngine between threads, and every read or change of it happens inside
 * synchronized(lock). begin replaces any engine with a freshly started one, and use runs a
 * caller's block on it. finish closes the session, drops the engine and queues a JSON record in
 * PendingStore. stateJson takes a snapshot of live values for display.
 */
package com.zalveria.app.tracking

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Общий доступ к движку трекинга. Движок — за замком:
 * колбэки приходят с разных потоков.
 */
object TrackerHub {
    private var engine: TrackerEngine? = null
    private val lock = Any()

    /**
     * A null engine yields a null status, which matches neither state, so this is false after
     * finish.
     */
    val isActive: Boolean
        get() = synchronized(lock) { engine?.status.let { it == TrackerEngine.Status.RUNNING || it == TrackerEngine.Status.PAUSED } }

    fun begin(mode: String, hasStepSensor: Boolean, nowMs: Long) {
        synchronized(lock) {
            engine = TrackerEngine(hasStepSensor).also { it.start(mode, nowMs) }
        }
    }

    /**
     * Returns null without running the block when no engine is set.
     */
    fun <T> use(block: (TrackerEngine) -> T): T? =
        synchronized(lock) { engine?.let(block) }

    /** Завершить: запись положить в очередь PendingStore, движок снять. */
    fun finish(context: Context, nowMs: Long): Boolean {
        synchronized(lock) {
            val e = engine ?: return false
            if (e.status == TrackerEngine.Status.IDLE) return false
            val r = e.finish(nowMs)
            // The engine is cleared before the length check, so a short recording is gone either
            // way.
            engine = null
            // A recording is dropped only when both limits fail: 25 m with 40 steps is still
            // saved.
            if (r.distanceM < 30 && r.steps < 20) return false // слишком короткая запись — не сохраняем
            val uuid = UUID.randomUUID().toString()
            val body = JSONObject()
                .put("client_uuid", uuid)
                .put("type", r.type)
                .put("started_at", r.startedAtMs / 1000)
                .put("ended_at", r.endedAtMs / 1000)
                .put("duration_sec", r.durationSec)
                .put("distance_m", r.distanceM)
                .put("steps", r.steps)
                .put("route", JSONArray().also { arr ->
                    r.route.forEach { arr.put(JSONArray().put(it[0]).put(it[1])) }
                })
            PendingStore(context).add(uuid, body)
            return true
        }
    }

    /** Текущее состояние трекинга в JSON. */
    @Throws(JSONException::class)
    fun stateJson(): String {
        val out = JSONObject()
        synchronized(lock) {
            val e = engine
            out.put("status", e?.status?.name?.lowercase() ?: "idle")
            out.put("type", if (e == null || e.status == TrackerEngine.Status.IDLE || !e.hasFix) JSONObject.NULL else e.currentType)
            out.put("distance_m", e?.distanceM?.toInt() ?: 0)
            out.put("duration_sec", e?.movingSeconds ?: 0)
            out.put("steps", e?.steps ?: 0)
            // Multiplying m/s by 36, rounding and dividing by 10 gives km/h to one decimal: 2.5
            // m/s gives 9.0.
            out.put("speed_kmh", Math.round((e?.speedMps ?: 0.0) * 36.0) / 10.0)
        }
        return out.toString()
    }
}
