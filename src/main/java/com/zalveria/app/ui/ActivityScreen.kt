/*
 * Renders an activity screen made of a live tracker card, a period selector with previous and next
 * navigation, and a dashboard drawn from a report JSONObject. ActivityScreen keeps the period,
 * anchor, metric, report, loading flag, error and a refresh counter in remembered state. A
 * LaunchedEffect keyed on reloadKey, period, anchor and refresh reloads the report whenever any of
 * those keys changes. The handlers for the selector, navigation, share, delete and stop buttons
 * receive these state holders rather than plain values. Dashboard only reads the report and passes
 * clicks out through callbacks, while TrackerCard polls TrackerHub on its own.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import com.zalveria.app.tracking.TrackerHub
import kotlinx.coroutines.delay

/**
 * Lays out the whole report in order: hero, KPI tiles, trend chart, calories by type, equivalents,
 * weekday intensity and the session log. It returns early after the KPIs when the period has no
 * sessions. Share and delete clicks pass the log's id to the callbacks and never change the report
 * here.
 */
@Composable
private fun Dashboard(r: JSONObject, period: String, metric: String, onMetric: (String) -> Unit, onShare: (Int) -> Unit, onDelete: (Int) -> Unit) {
    // totals and goals are read with getJSONObject, so the report must contain both. previous is
    // optional, and when it is absent every delta below gets null and no change badge is drawn.
    val totals = r.getJSONObject("totals")
    val prev = r.optJSONObject("previous")
    val goals = r.getJSONObject("goals")
    val cal = totals.optInt("calories"); val steps = totals.optInt("steps"); val dist = totals.optInt("distance_m")
    // Any period other than "day" or "week" falls through to the month wording.
    val label = when (period) { "day" -> "روز"; "week" -> "هفته"; else -> "ماه" }

    // ── Hero ──
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(Palette.poolDark, Color(0xFF0C6A74))), RoundedCornerShape(24.dp))
            .padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("کالری سوزانده‌شده", color = Color(0xFFC2EEF1), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(cal.faGrouped(), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Black)
                    Text(" کیلوکالری", color = Color(0xFFC2EEF1), fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                }
                // Example: 1200 calories now against 1000 before gives delta 20, shown as an up
                // arrow with ۲۰٪. A missing or zero previous value gives null, and the badge is
                // hidden.
                val d = delta(cal, prev?.optInt("calories"))
                if (d != null) {
                    Text("${if (d >= 0) "▲" else "▼"} ${abs(d).fa()}٪ نسبت به $label قبل",
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(Color(0x26FFFFFF), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 4.dp))
                }
                // The streak line appears only for a positive streak. A missing key reads as 0, so
                // it is hidden too.
                if (r.optInt("streak") > 0) Text("🔥 ${r.optInt("streak").fa()} روز پیاپی فعال", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
            // Each ring receives a fraction clamped to 0..1 by pct, in the order calories, steps,
            // distance. A goal of 0 draws an empty ring rather than dividing by zero.
            Rings(listOf(pct(cal, goals.optInt("calories")), pct(steps, goals.optInt("steps")), pct(dist, goals.optInt("distance_m"))),
                listOf(Color(0xFFFF8FA0), Color(0xFFFFD75E), Color(0xFF7FE3EC)), modifier = Modifier.size(116.dp))
        }
        // Share of each goal for the period
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // The three tiles use the same pct values and colours as the rings, so each tile
            // mirrors one ring.
            listOf(Triple("هدف کالری", pct(cal, goals.optInt("calories")), Color(0xFFFF8FA0)),
                   Triple("هدف قدم", pct(steps, goals.optInt("steps")), Color(0xFFFFD75E)),
                   Triple("هدف مسافت", pct(dist, goals.optInt("distance_m")), Color(0xFF7FE3EC))).forEach { (n, v, c) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.weight(1f).background(Color(0x1AFFFFFF), RoundedCornerShape(14.dp)).padding(8.dp)) {
                    // The value is scaled by 100 and rounded, so 0.834 shows as ۸۳٪; pct caps it
                    // at ۱۰۰٪.
                    Text("${(v * 100).roundToInt().fa()}٪", color = c, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text(n, color = Color(0xFFC2EEF1), fontSize = 11.sp)
                }
            }
        }
    }

    // ── KPIs ──
    listOf(
        Triple("مسافت", km2(dist) + " کم", delta(dist, prev?.optInt("distance_m"))),
        Triple("زمان فعالیت", durationText(totals.optInt("duration_sec")), delta(totals.optInt("duration_sec"), prev?.optInt("duration_sec"))),
        Triple("قدم", steps.faGrouped(), delta(steps, prev?.optInt("steps"))),
        Triple("جلسه تمرین", totals.optInt("sessions").fa() + " (" + r.optInt("active_days").fa() + " روز فعال)", delta(totals.optInt("sessions"), prev?.optInt("sessions"))),
    ).chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            // The four KPI triples are chunked in pairs, giving two rows of two tiles. The third
            // element is the delta and may be null.
            row.forEach { (name, value, d) ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f).background(Color.White, RoundedCornerShape(18.dp)).padding(14.dp)) {
                    Text(name, color = Palette.inkMute, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(value, color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    // Here the badge colour follows the sign: zero or growth uses the win colour,
                    // a decline uses the rope colour.
                    if (d != null) Text("${if (d >= 0) "▲" else "▼"} ${abs(d).fa()}٪", color = if (d >= 0) Palette.win else Palette.rope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // With no sessions the empty-state card is shown, and the return skips the trend, type,
    // equivalents, weekday and log sections entirely.
    if (totals.optInt("sessions") == 0) {
        Card { Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(10.dp)) {
            Text("🏊‍♂️", fontSize = 38.sp); Text("هنوز فعالیتی در این بازه ثبت‌نشده", color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text("از بالا یک گزارش جدید ثبت کن تا داشبورد پر شود.", color = Palette.inkMute, fontSize = 12.sp)
        } } ; return
    }

    // ── Trend ──
    val trend = r.optJSONArray("trend").objects()
    // days is at least 1, so the per-day goal below never divides by zero even if the report omits
    // the field.
    val days = max(1, r.optInt("days"))
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The day period uses the seven-day title; other periods use a per-day trend title.
            Text(if (period == "day") "روند ۷ روز اخیر" else "روند روزانه", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            Row(modifier = Modifier.background(Palette.chalk, RoundedCornerShape(12.dp)).padding(3.dp)) {
                // Each chip's key is the report field name, so the selected metric can be read
                // directly from every trend entry and from goals.
                listOf("calories" to "کالری", "steps" to "قدم", "distance_m" to "مسافت").forEach { (key, name) ->
                    Text(name, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        color = if (metric == key) Palette.pool else Palette.inkSoft,
                        modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(if (metric == key) Color.White else Color.Transparent)
                            .clickable(onClick = MetricClick(onMetric, key)).padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        val color = when (metric) { "calories" -> Palette.rope; "steps" -> Palette.gold; else -> Color(0xFF0FA3B1) }
        // The period goal is spread evenly over its days. Example: a weekly calorie goal of 14000
        // over 7 days gives a 2000 line on each bar.
        val goal = goals.optInt(metric).toFloat() / days
        // Long series are thinned. With 30 bars, only indexes 0, 5, 10 and so on get a day label,
        // and the rest get an empty string so the labels stay aligned with the values.
        val labelEvery = if (trend.size > 14) 5 else 1
        // The values and labels are both mapped from trend, so the two lists always have the same
        // length.
        BarChart(trend.map { it.optInt(metric).toFloat() }, trend.mapIndexed { i, o -> if (i % labelEvery == 0) o.optString("day").fa() else "" }, color, goal)
        Text("خط زرد: هدف روزانه", color = Palette.inkMute, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    }

    // ── By type + equivalents ──
    val byType = r.getJSONObject("by_type")
    val types = listOf("walk", "run", "bike")
    Card {
        Text("سهم هر فعالیت از کالری", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The donut slices follow the fixed walk, run, bike order of types, with matching
            // colours from TYPE_COLOR.
            Donut(types.map { byType.getJSONObject(it).optInt("calories").toFloat() }, types.map { TYPE_COLOR.getValue(it) }, modifier = Modifier.size(110.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f).padding(start = 16.dp)) {
                types.forEach { t ->
                    val g = byType.getJSONObject(t)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(TYPE_COLOR.getValue(t), CircleShape))
                        // TYPE_ICON and TYPE_LABEL both contain all three keys of types, so these
                        // lookups always find a value.
                        Text(" ${TYPE_ICON[t]} ${TYPE_LABEL[t]}", color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 4.dp))
                        Text("${g.optInt("calories").faGrouped()} کالری", color = Palette.inkSoft, fontSize = 11.sp)
                    }
                }
            }
        }
    }

    // A missing equivalents array still yields a list, as the isNotEmpty check below relies on,
    // and the tile row is skipped when it is empty.
    val equivs = r.optJSONArray("equivalents").objects()
    Card {
        Text("این کالری‌ها یعنی…", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
        if (equivs.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                equivs.forEach { e ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
                        modifier = Modifier.weight(1f).background(Palette.chalk, RoundedCornerShape(16.dp)).padding(10.dp)) {
                        Text(e.optString("icon"), fontSize = 28.sp)
                        // Removing the trailing ٫۰ lets a whole count such as 3.0 display without
                        // its fractional part, while a count like 2.5 keeps it.
                        Text(fa1(e.optDouble("count")).removeSuffix("٫۰"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Text(e.optString("label"), color = Palette.inkSoft, fontSize = 11.sp)
                    }
                }
            }
        }
        // The fat line is shown even when there are no equivalents, and a missing fat_grams value
        // reads as 0.
        Text("معادل حدود ${r.optInt("fat_grams").faGrouped()} گرم چربی بدن سوزانده‌ای.", color = Palette.ink, fontSize = 13.sp,
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth().background(Color(0xFFE8F8F0), RoundedCornerShape(12.dp)).padding(10.dp))
    }

    // ── Weekday intensity ──
    if (period != "day") {
        // Seven names in week order, matched by position to the seven weekday values.
        val names = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")
        val wd = r.optJSONArray("weekdays")
        // Missing positions, or a missing array, count as 0, so vals always has seven entries.
        val vals = (0..6).map { wd?.optInt(it) ?: 0 }
        // wmax is at least 1, so the bar fractions below never divide by zero when all days are
        // empty.
        val wmax = max(1, vals.maxOrNull() ?: 0)
        // indexOf returns the first maximum, so ties go to the earliest day in the list.
        val best = vals.indexOf(vals.maxOrNull())
        Card {
            Text("فعال‌ترین روزهای هفته", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
            // The best-day sentence appears only when at least one day has a positive value.
            if ((vals.maxOrNull() ?: 0) > 0) Text("بیشترین کالری را روزهای ${names[best]} می‌سوزانی.", color = Palette.inkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            names.forEachIndexed { i, name ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                    Text(name, color = if (i == best) Palette.pool else Palette.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.size(64.dp, 18.dp))
                    Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(50)).background(Palette.line)) {
                        // Each bar's width is its share of the largest day. Example: 300 against a
                        // maximum of 600 fills half the track.
                        Box(Modifier.fillMaxWidth(vals[i] / wmax.toFloat()).height(10.dp)
                            .background(if (i == best) Palette.pool else Palette.pool.copy(alpha = .55f), RoundedCornerShape(50)))
                    }
                    Text(vals[i].faGrouped(), color = Palette.inkSoft, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }

    // ── Log ──
    Text("جلسه‌های ثبت‌شده", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
    // One card per logged session. Unknown types fall back to the pool colour and a medal icon.
    r.optJSONArray("logs").objects().forEach { log ->
        val t = log.optString("type")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).background((TYPE_COLOR[t] ?: Palette.pool).copy(alpha = .15f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                    Text(TYPE_ICON[t] ?: "🏅", fontSize = 22.sp)
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(start = 10.dp)) {
                    Text(log.optString("label"), color = Palette.ink, fontWeight = FontWeight.Bold)
                    Text(log.optString("when"), color = Palette.inkMute, fontSize = 12.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                LogStat("مسافت", km2(log.optInt("distance_m")) + " کم")
                LogStat("زمان", durationText(log.optInt("duration_sec")))
                // Bike sessions show average speed from a double, and the other types show the
                // pace string as the report sends it.
                LogStat(if (t == "bike") "سرعت" else "آهنگ", if (t == "bike") fa1(log.optDouble("avg_speed_kmh")) else log.optString("pace").fa())
                LogStat("کالری", log.optInt("calories").faGrouped())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // An already shared session shows a static label in place of the share button, so
                // it cannot be shared twice from here.
                if (log.optBoolean("shared")) Text("✓ منتشر شده", color = Palette.win, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
                else TextButton(onClick = { onShare(log.optInt("id")) }) { Text("💬 انتشار در گروه اجرا") }
                // Delete passes the session id. optInt yields 0 when the id is missing.
                TextButton(onClick = { onDelete(log.optInt("id")) }) { Text("حذف", color = Palette.rope) }
            }
        }
    }
}

// Draws a small muted label above a bold value.
@Composable
private fun LogStat(label: String, value: String) {
    Column {
        Text(label, color = Palette.inkMute, fontSize = 11.sp)
        Text(value, color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * The keys are the period values stored in state and used for the report, and the list order fixes
 * the selector's left-to-right order.
 */
private val PERIODS = listOf("day" to "روزانه", "week" to "هفتگی", "month" to "ماهانه")

/**
 * The icon, colour and label maps are keyed by the activity type strings found in the report and
 * in the tracker state.
 */
private val TYPE_ICON = mapOf("walk" to "🚶", "run" to "🏃", "bike" to "🚴")
private val TYPE_COLOR = mapOf(
    "walk" to Color(0xFF0FA3B1),
    "run" to Palette.rope,
    "bike" to Palette.gold,
)
/**
 * The labels contain a zero-width non-joiner so the Persian compound words render correctly. The
 * tracker card also uses this map to decide whether a type has been detected.
 */
private val TYPE_LABEL = mapOf(
    "walk" to "پیاده\u200cروی",
    "run" to "دویدن",
    "bike" to "دوچرخه\u200cسواری",
)

// Fraction of the goal reached, clamped to 0..1; 0 when there is no goal.
private fun pct(value: Int, goal: Int): Float =
    if (goal > 0) (value.toFloat() / goal).coerceIn(0f, 1f) else 0f

// Percentage change from the previous value, or null when there is nothing to compare against.
private fun delta(now: Int, before: Int?): Int? =
    if (before != null && before != 0) ((now - before).toFloat() / before * 100).roundToInt() else null

/**
 * Hosts the screen and owns its state. The period starts as week, the anchor as an empty string,
 * and loading as true with no report.
 */
@Composable
fun ActivityScreen(
    reloadKey: Int,
    onStart: (String) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onOpenPost: (Int) -> Unit,
) {
    AppTheme {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Each value is kept both as its MutableState holder and as a delegated read. The holders
        // are passed to the loader and handlers, and the delegated reads drive recomposition.
        val periodState = remember { mutableStateOf("week") }
        val period by periodState
        val anchorState = remember { mutableStateOf("") }
        val anchor by anchorState
        val reportState = remember { mutableStateOf<JSONObject?>(null) }
        val report by reportState
        val loadingState = remember { mutableStateOf(true) }
        val loading by loadingState
        val errorState = remember { mutableStateOf<String?>(null) }
        val error by errorState
        val metricState = remember { mutableStateOf("calories") }
        val metric by metricState
        // refresh is only a counter used as an effect key. Changing it forces a reload even when
        // the period and anchor stay the same.
        val refreshState = remember { mutableStateOf(0) }
        val refresh by refreshState

        // A change to any key cancels the running load and starts a new one. That includes
        // reloadKey, which comes from outside this screen.
        LaunchedEffect(reloadKey, period, anchor, refresh) {
            // The loader receives the state holders themselves, not their current values.
            loadActivityReport(ctx, loadingState, periodState, anchorState, reportState, errorState)
        }

        Column(
            Modifier.fillMaxSize().background(Palette.chalk)
                .verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The stop handler is given the scope and the refresh holder, which is the same holder
            // the reload effect is keyed on.
            TrackerCard(onStart, onPause, onResume, StopAndRefresh(onStop, scope, refreshState))

            // Period selector.
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(4.dp),
            ) {
                // The selected chip is highlighted by comparing against period, and the click
                // handler receives both the period and anchor holders.
                PERIODS.forEach { (key, label) ->
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (period == key) Palette.pool else Color.Transparent)
                            .clickable(onClick = PeriodSelection(key, periodState, anchorState))
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (period == key) Color.White else Palette.inkSoft,
                             fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Period navigation.
            report?.let { rep ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The previous-period handler is built from the current report, so it works
                    // from whatever period that report describes.
                    TextButton(onClick = SetPrevAnchor(rep, anchorState)) { Text("‹ قبل") }
                    Text(
                        rep.optString("label").fa(),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        color = Palette.ink,
                    )
                    // Both anchors come from the report itself, so the screen does no date
                    // arithmetic of its own.
                    // "Next" is disabled while the current period is shown.
                    TextButton(
                        onClick = SetNextAnchor(rep, anchorState),
                        enabled = !rep.optBoolean("is_current"),
                    ) { Text("بعدی ›") }
                }

                // The metric holder is wrapped for the chip callback, so changing the trend metric
                // only recomposes and does not reload, because metric is not an effect key.
                Dashboard(rep, period, metric, SetMetric(metricState),
                    // On success the new post's id opens it; a failure is shown in the same error
                    // line as load errors and is cleared by the next successful reload.
                    onShare = ShareClick(scope, onOpenPost, errorState),
                    onDelete = DeleteClick(scope, refreshState),
                )
            }

            // The spinner shows only before the first report exists. While a report is present it
            // stays on screen during later loads.
            if (loading && report == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Palette.pool)
                }
            }
            // Any error message is drawn under the content rather than in place of it.
            error?.let { Text(it, color = Palette.rope, fontSize = 13.sp) }

            Spacer(Modifier.height(8.dp))
        }
    }
}

// Card with the tracking mode picker, live stats and the start, pause, resume and stop controls.
// The tracker state is polled from TrackerHub once a second.
@Composable
private fun TrackerCard(
    onStart: (String) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit
) {
    // The chosen mode is local to this card and is handed to onStart when the user starts.
    var mode by remember { mutableStateOf("auto") }
    // The first state is read at composition, so the card shows real status before the first poll
    // completes.
    var st by remember { mutableStateOf(JSONObject(TrackerHub.stateJson())) }
    LaunchedEffect(Unit) {
        // The loop runs as long as the card stays in composition and is cancelled when it leaves.
        // Status changes after pause, resume or stop appear only on the next poll, up to a second
        // later.
        while (true) { st = JSONObject(TrackerHub.stateJson()); delay(1000) }
    }
    // A missing status reads as idle, which shows the mode picker and the start button.
    val status = st.optString("status", "idle")
    val isRunning = status == "running"
    val isPaused = status == "paused"
    val active = isRunning || isPaused

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("ثبت فعالیت", color = Palette.ink, fontWeight = FontWeight.Black, fontSize = 18.sp)

        // The mode picker shows only while nothing is running or paused, so the mode cannot change
        // during a session.
        if (!active) {
            // Mode picker before starting
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.chalk, RoundedCornerShape(14.dp))
                    .padding(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf("auto" to "✨ خودکار", "walk" to "🚶 پیاده", "run" to "🏃 دویدن", "bike" to "🚴 دوچرخه")
                    .forEach { (key, label) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (mode == key) Color.White else Color.Transparent)
                                .clickable { mode = key }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(label,
                                color = if (mode == key) Palette.pool else Palette.inkSoft,
                                fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
            }
        } else {
            // زنده
            val secs = st.optInt("duration_sec")
            // Hours are shown only from one hour up and are not padded. Example: 3725 seconds
            // gives 1:02:05, and 125 seconds gives 02:05.
            val clock = (if (secs >= 3600) "${secs / 3600}:" else "") +
                    (secs % 3600 / 60).toString().padStart(2, '0') + ":" +
                    (secs % 60).toString().padStart(2, '0')
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                LiveStat(km2(st.optInt("distance_m")), "کیلومتر")
                LiveStat(fa(clock), "زمان")
                LiveStat(fa(st.optInt("steps")), "قدم")
                // A missing speed reads as 0.0.
                LiveStat(fa1(st.optDouble("speed_kmh", 0.0)), "km/h")
            }
            // A type missing from TYPE_LABEL, including an empty one, gives null and selects the
            // GPS waiting message.
            val detected = TYPE_LABEL[st.optString("type")]
            Text(
                (if (isPaused) "متوقف شد · " else "") +
                        (if (detected != null) "در حال تشخیص: $detected" else "در حال یافتن سیگنال GPS…"),
                color = Palette.inkSoft, fontSize = 12.sp
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (!active) {
                Button(
                    onClick = { onStart(mode) },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.pool)
                ) { Text("▶ شروع", color = Color.White, fontWeight = FontWeight.Bold) }
            } else {
                // One button toggles between the two states. It pauses when running and resumes
                // otherwise, which while active means paused.
                OutlinedButton(
                    onClick = { if (isRunning) onPause() else onResume() },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text(if (isRunning) "توقف موقت" else "ادامه", fontWeight = FontWeight.Bold) }
                // Stop is offered in both running and paused states.
                Button(
                    onClick = onStop,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.rope)
                ) { Text("⏹ پایان و ذخیره", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

// One live figure of the tracker card: a bold value over a small label.
@Composable
private fun LiveStat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(label, color = Palette.inkMute, fontSize = 11.sp)
    }
}
