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
import kotlin.math.max
import kotlin.math.roundToInt

private val TYPE_ICON = mapOf("walk" to "🚶", "run" to "🏃", "bike" to "🚴")
private val TYPE_COLOR = mapOf("walk" to Color(0xFF0FA3B1), "run" to Color(0xFFFF5D73), "bike" to Color(0xFFF5B700))

@Composable
private fun Dashboard(r: JSONObject, period: String, metric: String, onMetric: (String) -> Unit, onShare: (Int) -> Unit, onDelete: (Int) -> Unit) {
    // totals and goals are required and throw JSONException when absent. previous is optional.
    val totals = r.getJSONObject("totals")
    // When previous is null every delta call receives null for the earlier value.
    val prev = r.optJSONObject("previous")
    val goals = r.getJSONObject("goals")
    val cal = totals.optInt("calories"); val steps = totals.optInt("steps"); val dist = totals.optInt("distance_m")
    // Any period other than "day" or "week" is labelled as a month.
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
                // The change badge appears only when delta returns a value, for instance when a
                // previous period exists.
                val d = delta(cal, prev?.optInt("calories"))
                if (d != null) {
                    Text("${if (d >= 0) "▲" else "▼"} ${kotlin.math.abs(d).fa()}٪ نسبت به $label قبل",
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(Color(0x26FFFFFF), RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 4.dp))
                }
                if (r.optInt("streak") > 0) Text("🔥 ${r.optInt("streak").fa()} روز پیاپی فعال", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
            // Ring order is calories, steps, distance, and the colour list is matched to it by
            // position.
            Rings(listOf(pct(cal, goals.optInt("calories")), pct(steps, goals.optInt("steps")), pct(dist, goals.optInt("distance_m"))),
                listOf(Color(0xFFFF8FA0), Color(0xFFFFD75E), Color(0xFF7FE3EC)), modifier = Modifier.size(116.dp))
        }
        // percentage of each daily goal
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            listOf(Triple("هدف کالری", pct(cal, goals.optInt("calories")), Color(0xFFFF8FA0)),
                   Triple("هدف قدم", pct(steps, goals.optInt("steps")), Color(0xFFFFD75E)),
                   Triple("هدف مسافت", pct(dist, goals.optInt("distance_m")), Color(0xFF7FE3EC))).forEach { (n, v, c) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.weight(1f).background(Color(0x1AFFFFFF), RoundedCornerShape(14.dp)).padding(8.dp)) {
                    // The value is scaled by 100 and rounded, so 0.834 shows as ۸۳٪ and an
                    // overshoot like 1.2 shows as ۱۲۰٪.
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
            row.forEach { (name, value, d) ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f).background(Color.White, RoundedCornerShape(18.dp)).padding(14.dp)) {
                    Text(name, color = Palette.inkMute, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(value, color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    // A change of exactly 0 counts as a rise and gets the ▲ and win colour.
                    if (d != null) Text("${if (d >= 0) "▲" else "▼"} ${kotlin.math.abs(d).fa()}٪", color = if (d >= 0) Palette.win else Palette.rope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // With no sessions the function returns right after the empty-state card, so the trend, type
    // split, equivalents, weekday and log sections are never composed for an empty period.
    if (totals.optInt("sessions") == 0) {
        Card { Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(10.dp)) {
            Text("🏊‍♂️", fontSize = 38.sp); Text("هنوز فعالیتی در این بازه ثبت‌نشده", color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text("از بالا یک گزارش جدید ثبت کن تا داشبورد پر شود.", color = Palette.inkMute, fontSize = 12.sp)
        } } ; return
    }

    // ── Trend ──
    val trend = r.optJSONArray("trend").objects()
    // Clamped to at least 1 so the per-day goal below never divides by zero when "days" is missing
    // or 0.
    val days = max(1, r.optInt("days"))
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // For the day period the trend spans the last 7 days rather than the single day.
            Text(if (period == "day") "روند ۷ روز اخیر" else "روند روزانه", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            Row(modifier = Modifier.background(Palette.chalk, RoundedCornerShape(12.dp)).padding(3.dp)) {
                listOf("calories" to "کالری", "steps" to "قدم", "distance_m" to "مسافت").forEach { (m, L) ->
                    Text(L, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        color = if (metric == m) Palette.pool else Palette.inkSoft,
                        modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(if (metric == m) Color.White else Color.Transparent)
                            .clickable { onMetric(m) }.padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // A metric other than calories or steps falls through to the distance colour.
        val color = when (metric) { "calories" -> Palette.rope; "steps" -> Palette.gold; else -> Color(0xFF0FA3B1) }
        // Goals cover the whole period, so the yellow line shows the period goal spread per day.
        // For example, 14000 calories over 7 days draws a line at 2000. A metric missing from
        // goals gives 0.
        val goal = goals.optInt(metric).toFloat() / days
        // More than 14 bars would crowd the axis, so only indices 0, 5, 10, … get a label. A
        // 30-day month shows 6 labels.
        val labelEvery = if (trend.size > 14) 5 else 1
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
            // getJSONObject throws if by_type lacks any of walk, run or bike, and getValue throws
            // for a type without a colour. The types list must stay in step with both.
            Donut(types.map { byType.getJSONObject(it).optInt("calories").toFloat() }, types.map { TYPE_COLOR.getValue(it) }, modifier = Modifier.size(110.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f).padding(start = 16.dp)) {
                types.forEach { t ->
                    val g = byType.getJSONObject(t)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(TYPE_COLOR.getValue(t), CircleShape))
                        Text(" ${TYPE_ICON[t]} ${TYPE_LABEL[t]}", color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 4.dp))
                        Text("${g.optInt("calories").faGrouped()} کالری", color = Palette.inkSoft, fontSize = 11.sp)
                    }
                }
            }
        }
    }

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
                        // A trailing "٫۰" is dropped so that a whole count such as 3.0 shows
                        // without a decimal.
                        Text(fa1(e.optDouble("count")).removeSuffix("٫۰"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Text(e.optString("label"), color = Palette.inkSoft, fontSize = 11.sp)
                    }
                }
            }
        }
        // The fat estimate is shown even when the equivalents list is empty.
        Text("معادل حدود ${r.optInt("fat_grams").faGrouped()} گرم چربی بدن سوزانده‌ای.", color = Palette.ink, fontSize = 13.sp,
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth().background(Color(0xFFE8F8F0), RoundedCornerShape(12.dp)).padding(10.dp))
    }

    // ── Weekday intensity ──
    if (period != "day") {
        val names = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")
        val wd = r.optJSONArray("weekdays")
        // A missing "weekdays" array or a short one reads as 0 for those days. Index 0 matches the
        // first entry of names.
        val vals = (0..6).map { wd?.optInt(it) ?: 0 }
        // At least 1, so the bar fractions below never divide by zero and an all-zero week draws
        // empty bars.
        val wmax = max(1, vals.maxOrNull() ?: 0)
        // indexOf takes the first maximum, so ties go to the earlier day. When every value is 0
        // this is index 0, which is still highlighted even though the sentence below is hidden.
        val best = vals.indexOf(vals.maxOrNull())
        Card {
            Text("فعال‌ترین روزهای هفته", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
            if ((vals.maxOrNull() ?: 0) > 0) Text("بیشترین کالری را روزهای ${names[best]} می‌سوزانی.", color = Palette.inkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            names.forEachIndexed { i, a ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                    Text(a, color = if (i == best) Palette.pool else Palette.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.size(64.dp, 18.dp))
                    Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(50)).background(Palette.line)) {
                        // Fraction of the busiest day: 300 against a max of 600 fills half the
                        // track.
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
    r.optJSONArray("logs").objects().forEach { log ->
        val t = log.optString("type")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unknown log types fall back to the pool colour and a medal icon instead of
                // failing.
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
                // Bike sessions show average speed, and every other type shows the pace string.
                LogStat(if (t == "bike") "سرعت" else "آهنگ", if (t == "bike") fa1(log.optDouble("avg_speed_kmh")) else log.optString("pace").fa())
                LogStat("کالری", log.optInt("calories").faGrouped())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Already shared logs show a label instead of the share button. A missing id
                // reaches onShare and onDelete as 0.
                if (log.optBoolean("shared")) Text("✓ منتشر شده", color = Palette.win, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
                else TextButton(onClick = { onShare(log.optInt("id")) }) { Text("💬 انتشار در گروه اجرا") }
                TextButton(onClick = { onDelete(log.optInt("id")) }) { Text("حذف", color = Palette.rope) }
            }
        }
    }
}
