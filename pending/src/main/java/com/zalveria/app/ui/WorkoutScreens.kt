package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun WorkoutScreen(nav: Nav) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // The effect is keyed on nav.refresh, so changing that value refetches the plan list. The
    // previous list stays on screen until the new response arrives.
    LaunchedEffect(nav.refresh) { data = Api.get("workout/plans").json }
    val d = data
    LazyColumn(Modifier.fillMaxSize().background(Palette.chalk), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Card(Modifier.clickable { nav.openSheet(BatchForm(BatchKind.WORKOUT)) }, color = Palette.pinkSoft) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("✨ ساخت برنامه تمرینی جدید", color = Palette.pink, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text("‹", color = Palette.pink, fontSize = 22.sp)
                }
            }
        }
        // A null response means the list is still loading. The empty-state card only appears once
        // a response exists and its "data" array yields no plans.
        if (d == null) item { Loading() }
        val plans = objects(d?.optJSONArray("data"))
        if (d != null && plans.isEmpty()) item { EmptyState("🏋️", "هنوز برنامه تمرینی نداری!") }
        items(plans) { p ->
            val status = p.optString("status")
            // Only plans with status "ready" open when tapped. Building or failed plans ignore the
            // tap.
            Card(Modifier.clickable { if (status == "ready") nav.go(Screen.WORKOUT, p.optInt("plan_id")) }) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.optString("title"), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, lineHeight = 22.sp)
                            Text(dateFa(p.optString("start_date")) + " — " + dateFa(p.optString("end_date")), color = Palette.muted, fontSize = 11.sp)
                        }
                        Badge(if (status == "ready") "آماده" else if (status == "failed") "ناموفق" else "در حال ساخت…")
                    }
                    if (status == "ready") {
                        val tw = p.optInt("total_sessions")
                        val dw = p.optJSONArray("done_this_week")?.length() ?: 0
                        // Integer percentage of this week's completed sessions, e.g. 3 done of 4
                        // total gives 75. A total of zero shows 0 instead of dividing by zero.
                        ProgressBar(if (tw > 0) 100 * dw / tw else 0)
                    }
                }
            }
        }
    }
}

@Composable
fun WorkoutPlanScreen(nav: Nav, id: Int) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // -1 means no day has been chosen yet. The first successful poll fills it from the server's
    // "today".
    var day by remember { mutableIntStateOf(-1) }
    val done = remember { mutableStateListOf<Int>() }
    var total by remember { mutableIntStateOf(0) }
    // Polls the plan until it has finished building (ready) or failed.
    LaunchedEffect(id) {
        while (true) {
            val r = Api.get("workout/plans/$id").json?.optJSONObject("data")
            if (r != null) {
                data = r
                // The done list is rebuilt from the server on every poll, so the server's set
                // replaces local toggles made while polling continues.
                done.clear(); r.optJSONArray("done_this_week")?.let { a -> for (i in 0 until a.length()) done.add(a.optInt(i)) }
                total = r.optInt("total_sessions")
                // The day is only set while still unset, so later polls never move the user off a
                // day they picked.
                if (day < 0) day = r.optInt("today")
                // Polling stops on a terminal status. A null response (failed request or missing
                // "data") just waits 4 seconds and tries again.
                if (r.optString("status") == "ready" || r.optString("status") == "failed") break
            }
            delay(4000)
        }
    }
    // Early return renders only the loader until the first successful poll.
    val d = data ?: return Loading()
    // A response without "plan" is either a failed build or one still in progress, and the status
    // decides which message is shown.
    val plan = d.optJSONObject("plan") ?: return Column(Modifier.fillMaxSize().background(Palette.chalk).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (d.optString("status") == "failed") EmptyState("⚠️", "ساخت برنامه با مشکل روبه‌رو شد. از سایت دوباره تلاش کن یا با پشتیبانی تماس بگیر.")
        else { Loading(); Text("مربی هوشمند در حال طراحی برنامه توست…", color = Palette.ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
    }
    val days = objects(plan.optJSONArray("days"))
    // Indices of non-rest days. These are the sessions the progress ratio counts against.
    val training = days.indices.filter { !days[it].optBoolean("rest") }
    // Clamps the chosen day into the list's range. maxOf keeps the upper bound at least 0 so
    // coerceIn stays valid when there are no days, in which case getOrNull gives null and no day
    // content is drawn.
    val cur = days.getOrNull(day.coerceIn(0, maxOf(0, days.size - 1)))
    LazyColumn(Modifier.fillMaxSize().background(Palette.chalk), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            val tw = training.size
            // Percentage of done sessions over training days, falling back to total_sessions when
            // there are none. For example, 2 done of 4 training days gives 50.
            val ratio = if (tw > 0) done.size * 100 / tw else if (total > 0) done.size * 100 / total else 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text("${done.size} جلسه از $total", fontWeight = FontWeight.ExtraBold, fontSize = 12.sp)
            }
            ProgressBar(ratio)
            Card(color = Palette.pinkSoft) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(plan.optString("title"), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, lineHeight = 24.sp)
                    Text(plan.optString("summary"), color = Palette.muted, fontSize = 12.sp, lineHeight = 20.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                        Chip("🏋️ " + plan.optString("days_per_week") + " روز/هفته")
                        Chip("⏱️ " + plan.optString("session_minutes") + " دقیقه")
                        Chip("${days.size} روز")
                    }
                }
            }
        }
        item { DayPicker(days, day, d) { day = it } }
        if (cur != null) {
            if (cur.optBoolean("rest")) item {
                Card { Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("😴", fontSize = 26.sp); Text("روز استراحت", fontWeight = FontWeight.ExtraBold); Text("استراحت بخشی از تمرین است 💪", color = Palette.muted, fontSize = 12.sp)
                } }
            } else {
                item {
                    // done stores day indices, so membership of the selected index marks that day
                    // as completed.
                    val dn = done.contains(day)
                    Card {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Day indices are zero-based, so the label adds one for display.
                            Text("روز ${day + 1} · ${done.size} از $total جلسه", color = Palette.pink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                            Text(cur.optString("focus"), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, lineHeight = 24.sp)
                            Text("${cur.optString("duration")} · ${dateFa(cur.optString("date"))}", color = Palette.muted, fontSize = 11.sp)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Button(onClick = { scope.launch {
                                    // The toggle posts the day index. The local list only changes
                                    // if the server reports success, so a failed request leaves
                                    // the button state as it was.
                                    val ok = Api.post("workout/plans/$id/toggle_session", "{\"day\":$day}").json?.optBoolean("success") == true
                                    // The action follows dn as read when this item was composed:
                                    // remove if it was done, add otherwise.
                                    if (ok) { if (dn) done.remove(day) else done.add(day) } }
                                }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = if (dn) Palette.sage else Palette.pink)) {
                                    Text(if (dn) "✓ انجام شد" else "علامت‌زدن به‌عنوان انجام‌شده", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
                val warm = strings(cur.optJSONArray("warmup"))
                if (warm.isNotEmpty()) item { Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("🔥 گرم‌کردن", color = Palette.peach, fontWeight = FontWeight.ExtraBold)
                    warm.forEach { Text("• $it", fontSize = 12.sp, color = Palette.ink) } } } }
                val ex = objects(cur.optJSONArray("exercises"))
                itemsIndexed(ex) { j, e ->
                    Card { Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Exercises are numbered from 1 by their position in the list.
                            Text("${j + 1}", color = Palette.pink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, modifier = Modifier.background(Palette.pinkSoft, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 4.dp))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(e.optString("name"), fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, lineHeight = 22.sp)
                                Text("${e.optString("volume")} • استراحت ${e.optString("rest")}", color = Palette.muted, fontSize = 11.sp)
                            }
                        }
                        if (e.optString("tips").isNotBlank()) Text("💡 " + e.optString("tips"), color = Palette.muted, fontSize = 11.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
                    } }
                }
                val cool = strings(cur.optJSONArray("cooldown"))
                if (cool.isNotEmpty()) item { Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("🧘 سردکردن", color = Palette.sage, fontWeight = FontWeight.ExtraBold)
                    cool.forEach { Text("• $it", fontSize = 12.sp, color = Palette.ink) } } } }
            }
        }
        // optString yields an empty string for a missing key, so absent fields hide their card
        // through the blank check.
        val progression = plan.optString("progression")
        if (progression.isNotBlank()) item { Card(color = Palette.blueSoft) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("📈 پیشرفت", color = Palette.sky, fontWeight = FontWeight.ExtraBold); Text(progression, fontSize = 12.sp, lineHeight = 20.sp) } } }
        val tips = strings(plan.optJSONArray("tips"))
        if (tips.isNotEmpty()) item { Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("✨ نکات مربی", color = Palette.pink, fontWeight = FontWeight.ExtraBold)
            tips.forEach { Text("• $it", fontSize = 12.sp, lineHeight = 20.sp) } } } }
        item { Text("💪 هر جلسه را کامل کن؛ ادامه و ثبات بهترین نتیجه را می‌دهد.", textAlign = TextAlign.Center, color = Palette.muted, fontSize = 11.sp, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) }
    }
}

@Composable private fun Chip(text: String) = Text(text, color = Palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(Palette.chalk, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 4.dp))
