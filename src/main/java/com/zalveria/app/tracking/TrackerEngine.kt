package com.zalveria.app.tracking

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Чистый (Android-free) движок трекинга активности: накапливает дистанцию и
 * шаги для текущего типа (автодетект walk↔run↔bike или фиксированный ручной
 * тип), ведёт время активного движения, мини-маршрут и сам определяет вид
 * нагрузки по скорости и каденсу шагомера.
 *
 * GPS даёт дистанцию; когда свежего фикса нет, дистанцию оценивают шаги
 * шагомера × средний шаг.
 *
 * Вход: колбэки (шаги/координаты/тики) — движок ничего не знает про
 * Android, что делает логику тестируемой на JVM.
 */
class TrackerEngine(private val hasStepSensor: Boolean) {

    enum class Status { IDLE, RUNNING, PAUSED }

    companion object {
        val TYPES = listOf("walk", "run", "bike")
        private const val MAX_ACCURACY_M = 30f      // фикс хуже этого — шум, отбрасываем
        private const val MIN_STEP_M = 3.0          // минимальный разрешимый сдвиг GPS
        private const val MAX_SPEED_MPS = 30.0      // ~108 км/ч — выше считаем сбоем фикса
        private const val SLOW_UNSTEPPED_MPS = 2.0  // медленнее этого без шагов — дрейф фикса, не движение
        private const val ROUTE_POINT_M = 15.0      // шаг накопления точек маршрута
        private const val CADENCE_WINDOW_MS = 10_000L
        private const val STRIDE_M = 0.72           // средний шаг для оценки дистанции без GPS

        fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
            // Great-circle distance in metres on a sphere of radius 6371000 m. For example, 0.001°
            // of latitude is about 111 m.
            return r * 2 * asin(sqrt(a))
        }
    }

    var status: Status = Status.IDLE
        private set

    /** Предпочитаемый вид: walk/run/bike — фиксирован, auto — автодетект. */
    var mode: String = "auto"
        private set

    /** Под какой тип сейчас пишутся метры и шаги. */
    var currentType: String = "walk"
        private set

    private var startedAtMs: Long = 0L

    /** Мгновенная оценка скорости, м/с (EMA). */
    var speedMps: Double = 0.0
        private set

    private val distByType = mutableMapOf("walk" to 0.0, "run" to 0.0, "bike" to 0.0)
    private val stepsByType = mutableMapOf("walk" to 0, "run" to 0, "bike" to 0)
    private var movingMs = 0L
    /** Дистанция в метрах. */
    val distanceM: Double get() = distByType.values.sum()
    val steps: Int get() = stepsByType.values.sum()
    val movingSeconds: Int get() = (movingMs / 1000).toInt()

    private var lastTickMs = 0L
    private var lastAdvanceMs = 0L   // последний кадр, который реально сдвинул дистанцию
    private var lastStepMs = 0L
    private var lastFixMs = 0L
    private var lastClassifyMs = 0L

    // GPS: якорная точка + время (для скорости). Сдвигаем дистанцию, только когда
    // смещение решительно больше шума фикса (внутри зала GPS прыгает, а шаги —
    // правда; без свежего фикса дистанцию даёт шаговая оценка в onStepCounter()).
    private var anchorLat = Double.NaN
    private var anchorLon = Double.NaN
    private var anchorMs = 0L

    private var counterLast = -1L          // -1: первое показание — только запомнить
    private val stepEvents = ArrayDeque<Pair<Long, Int>>() // (t, шагов) для каденса

    private var candidate = "walk"         // гистерезис классификации
    private var candidateVotes = 0

    private val route = ArrayList<DoubleArray>() // [lat, lon]; лишние точки прорежаем

    fun start(mode: String, nowMs: Long) {
        // An unknown mode falls back to auto. currentType then starts as walk, because the raw
        // argument is not in TYPES.
        this.mode = if (mode in TYPES || mode == "auto") mode else "auto"
        currentType = if (mode in TYPES) mode else "walk"
        candidate = currentType
        candidateVotes = 0
        status = Status.RUNNING
        startedAtMs = nowMs
        lastTickMs = nowMs
        lastClassifyMs = nowMs
        movingMs = 0
        speedMps = 0.0
        lastFixMs = 0
        lastAdvanceMs = 0
        lastStepMs = 0
        distByType.keys.forEach { distByType[it] = 0.0 }
        stepsByType.keys.forEach { stepsByType[it] = 0 }
        anchorLat = Double.NaN
        stepEvents.clear()
        route.clear()
    }

    /** auto — автодетект; иначе тип фиксируется сразу. */
    fun setMode(mode: String) {
        this.mode = if (mode in TYPES || mode == "auto") mode else "auto"
        // Switching to auto leaves currentType as it is; only classify() changes it later.
        if (mode in TYPES) currentType = mode
    }

    fun pause(nowMs: Long) {
        if (status != Status.RUNNING) return
        tick(nowMs)                 // дозачесть активное время до паузы
        status = Status.PAUSED
        // The next fix becomes a fresh anchor with no distance, so movement during the pause is
        // never counted.
        anchorLat = Double.NaN      // после паузы не считать «прыжок» от старой точки
        speedMps = 0.0
    }

    fun resume(nowMs: Long) {
        if (status != Status.PAUSED) return
        status = Status.RUNNING
        lastTickMs = nowMs
        // With lastFixMs at 0, step-based distance counts right away after resume, until a new fix
        // arrives.
        lastFixMs = 0
    }

    /** Кумулятивный счётчик TYPE_STEP_COUNTER: сколько шагов добавил с прошлого вызова. */
    fun onStepCounter(total: Long, nowMs: Long) {
        val prev = counterLast
        // The reading is stored even while paused or on the first call, so steps taken during a
        // pause are never added after resume.
        counterLast = total
        if (prev < 0 || status != Status.RUNNING) return
        val delta = (total - prev).toInt()
        // A drop (sensor reset) or a jump of more than 500 since the last reading only re-bases
        // the counter.
        if (delta <= 0 || delta > 500) return // сброс датчика или чушь — не копим
        lastStepMs = nowMs
        stepEvents.addLast(nowMs to delta)
        if (currentType != "bike") {
            stepsByType[currentType] = (stepsByType[currentType] ?: 0) + delta
            // Шаговая оценка дистанции — только пока GPS не даёт свою
            // (иначе дистанция считалась бы дважды: GPS + шаги).
            if (nowMs - lastFixMs > 8000) {
                distByType[currentType] = (distByType[currentType] ?: 0.0) + delta * STRIDE_M
                lastAdvanceMs = nowMs
            }
        }
    }

    /** Фикс GPS: сдвиг дистанции/маршрута + мгновенная скорость. */
    fun onLocation(lat: Double, lon: Double, accuracyM: Float, timeMs: Long) {
        if (status != Status.RUNNING || accuracyM > MAX_ACCURACY_M) return
        lastFixMs = timeMs
        if (anchorLat.isNaN()) {
            anchorLat = lat
            anchorLon = lon
            anchorMs = timeMs
            addRoutePoint(lat, lon)
            return
        }
        val d = haversine(anchorLat, anchorLon, lat, lon)
        val dt = (timeMs - anchorMs) / 1000.0
        // A duplicate or out-of-order timestamp is ignored, and the anchor is kept.
        if (dt <= 0) return
        // Порог — больший из минимального сдвига и заявленной точности фикса.
        if (d < maxOf(MIN_STEP_M, accuracyM.toDouble())) return
        val v = d / dt
        if (v > MAX_SPEED_MPS) {
            // Прыжок фикса (скорость, недоступная человеку) — это сбой GPS, не сдвиг:
            // переставляем только якорь, расстояние не засчитываем.
            anchorLat = lat; anchorLon = lon; anchorMs = timeMs
            return
        }
        // Шагомер есть, режим не велосипед, шагов нет и скорость меньше ~2 м/с —
        // это дрейф фикса: якорь обновляем, метры не пишем.
        val stepping = nowSteppingAt(timeMs)
        // The check uses the chosen mode, not currentType. In auto it still applies when the
        // detected type is bike.
        if (hasStepSensor && mode != "bike" && !stepping && v < SLOW_UNSTEPPED_MPS) {
            anchorLat = lat; anchorLon = lon; anchorMs = timeMs
            return
        }
        distByType[currentType] = (distByType[currentType] ?: 0.0) + d
        // Example: a current 3.0 m/s and a new 5.0 m/s give 3.8 m/s.
        speedMps = if (speedMps == 0.0) v else speedMps * 0.6 + v * 0.4 // EMA
        lastAdvanceMs = timeMs
        anchorLat = lat; anchorLon = lon; anchorMs = timeMs
        addRoutePoint(lat, lon)
    }

    /** Периодический тик: время активного движения + затухание скорости + классификация. */
    fun tick(nowMs: Long) {
        if (status != Status.RUNNING) return
        val dt = nowMs - lastTickMs
        lastTickMs = nowMs
        // Counted as still only when there has been no distance for more than 4 s and no steps for
        // more than 3 s.
        val moving = !(nowMs - lastAdvanceMs > 4000 && nowMs - lastStepMs > 3000)
        // A tick arriving after 60 s of sleep adds only 2 s of moving time.
        if (moving) movingMs += minOf(dt, 2000) // страховка от гигантского dt после сна

        // Стояние: дистанция не росла >5с — мгновенная скорость затухает к нулю.
        if (nowMs - lastAdvanceMs > 5000) {
            // Decays by 0.7 per tick. Starting at 1.0 m/s: 0.7, 0.49, 0.34, 0.24, then 0.17, which
            // becomes 0.
            speedMps *= 0.7
            if (speedMps < 0.2) speedMps = 0.0
        }

        // Окно каденса — последние 10с.
        while (stepEvents.isNotEmpty() && nowMs - stepEvents.first().first > CADENCE_WINDOW_MS)
            stepEvents.removeFirst()

        // Runs at most once per 5 s, and only in auto mode.
        if (mode == "auto" && nowMs - lastClassifyMs >= 5000) {
            lastClassifyMs = nowMs
            classify()
        }
    }

    private fun nowSteppingAt(t: Long) = (t - lastStepMs) <= 4000

    /** Шагов в секунду за окно каденса. */
    fun cadence(): Double = stepEvents.sumOf { it.second } / (CADENCE_WINDOW_MS / 1000.0)

    private fun classify() {
        val kmh = speedMps * 3.6
        val cad = cadence()
        val detected: String? = when {
            !hasStepSensor -> when {
                // Без датчика шагов — только по скорости.
                kmh < 1.0 -> null
                kmh < 6.5 -> "walk"
                kmh < 15.0 -> "run"
                else -> "bike"
            }
            // Шаги есть: высокий каденс или скорость от 8 км/ч — бег, иначе ходьба.
            cad >= 0.8 -> when {
                kmh >= 18.0 -> "bike"
                kmh >= 12.0 && cad < 2.2 -> "bike"   // высокая скорость при редком шаге
                cad >= 2.7 || kmh >= 8.0 -> "run"
                else -> "walk"
            }
            // Шагов почти нет, а скорость от 9 км/ч — велосипед. Иначе не классифицируем.
            cad < 0.3 && kmh >= 9.0 -> "bike"
            else -> null
        }
        // An inconclusive result or a match with the current type clears any pending switch.
        if (detected == null || detected == currentType) {
            candidateVotes = 0
            candidate = currentType
        } else {
            if (detected == candidate) candidateVotes += 1
            else { candidate = detected; candidateVotes = 1 }
            // Needs two agreeing results in a row, so a switch takes at least about 10 s.
            if (candidateVotes >= 2) { // два раза подряд другой тип — переключаем
                currentType = detected
                candidateVotes = 0
            }
        }
    }

    data class Result(
        val type: String,
        val startedAtMs: Long,
        val endedAtMs: Long,
        val durationSec: Int,
        val distanceM: Int,
        val steps: Int,
        /** Прорежен до ≤201 точки за маршрут, [lat, lon]. */
        val route: List<DoubleArray>,
    )

    /** Закрыть активность и выдать итог под доминирующий тип. */
    fun finish(nowMs: Long): Result {
        tick(nowMs)
        status = Status.IDLE
        // Тип — по наибольшей дистанции; если дистанции нет — ручной тип,
        // иначе тип с наибольшим числом шагов.
        val byDistance = TYPES.maxByOrNull { distByType[it] ?: 0.0 }
        val dominant = when {
            // On a tie, maxByOrNull keeps the first type in TYPES order.
            byDistance != null && (distByType[byDistance] ?: 0.0) > 0 -> byDistance
            mode in TYPES -> mode
            else -> TYPES.maxByOrNull { stepsByType[it] ?: 0 } ?: "walk"
        }
        /**
         * For 500 points, stride = 2.5 and the indices are 0, 2, 5, 7, …, 497, plus the last
         * point: 201 points in total.
         */
        val pts = if (route.size <= 200) route.toList()
            else {
                val stride = route.size / 200.0
                (0 until 200).map { route[(it * stride).toInt()] } + listOf(route.last())
            }
        return Result(
            type = dominant,
            startedAtMs = startedAtMs,
            endedAtMs = nowMs,
            durationSec = maxOf(1, movingSeconds),
            distanceM = distanceM.toInt(),
            steps = if (dominant == "bike") 0 else steps,
            route = pts,
        )
    }

    private fun addRoutePoint(lat: Double, lon: Double) {
        val last = route.lastOrNull()
        // A point is kept only if it is at least 15 m from the last stored point, not from the
        // anchor.
        if (last == null || haversine(last[0], last[1], lat, lon) >= ROUTE_POINT_M)
            route.add(doubleArrayOf(lat, lon))
    }

    /** Есть ли свежий GPS-фикс (не старше 10 с). */
    val hasFix: Boolean get() = lastFixMs > 0 && lastTickMs - lastFixMs < 10_000
}
