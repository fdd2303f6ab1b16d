/*
 * Shows the workout section: a list of the user's plans and the detail of one plan, both built
 * from JSON fetched through Api. The list screen refetches whenever nav.refresh changes. The plan
 * screen polls its plan every four seconds until the status is ready or failed, and keeps three
 * pieces of Compose state: the latest response, the indices of days done this week and the session
 * total. The selected day starts at the plan's today value and drives DayPicker, the day card and
 * the toggle request, which changes the done list only after the server reports success. strings,
 * dateFa and Chip are small helpers used by the plan view.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun WorkoutScreen(nav: Nav) {
    // Null means no response has arrived yet, which is what shows the loading row.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // The effect is keyed on nav.refresh, so changing that value refetches the plan list. The
    // previous list stays on screen until a new response arrives; a failed request keeps it.
    LaunchedEffect(nav.refresh) { Api.get("workout/plans").json?.let { data = it } }
    // Read once, so every row built in this pass sees the same response.
    val d = data
    LazyColumn(Modifier.fillMaxSize().background(Palette.chalk), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { WorkoutScreenItem(d, nav) }
        // The header row is always drawn; the loading row appears only before the first response,
        // and the empty state only after a response with no plans.
        if (d == null) item { Loading() }
        val plans = objects(d?.optJSONArray("data"))
        if (d != null && plans.isEmpty()) item { EmptyState("🏋️", "هنوز برنامه تمرینی نداری!") }
        // The row builder is made once per pass and then called for each plan index with the lazy
        // item scope.
        val row = WorkoutItem(plans, nav)
        items(plans.size) { row(this, it) }
    }
}

@Composable
fun WorkoutPlanScreen(nav: Nav, id: Int) {
    // Runs the toggle request outside composition; the scope is cancelled when this screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // -1 means no day chosen yet; the first response sets it to the plan's today, and later polls
    // leave the user's pick alone.
    var day by remember { mutableIntStateOf(-1) }
    // Indices of the days done this week, held as a snapshot list so that adding or removing an
    // index recomposes the day card.
    val done = remember { mutableStateListOf<Int>() }
    // Kept as the state object itself rather than a delegated var, because the object is handed to
    // WorkoutPlanItemContent.
    val total = remember { mutableIntStateOf(0) }
    // Polls the plan until it has finished building (ready) or failed.
    LaunchedEffect(id) {
        // A null result, from a failed request or a missing data object, just waits and retries.
        // The loop ends on break, or when id changes or the screen leaves composition.
        while (true) {
            val r = Api.get("workout/plans/$id").json?.optJSONObject("data")
            if (r != null) {
                data = r
                // The done list is rebuilt from every response, so the server's list replaces any
                // local toggles.
                done.clear(); r.optJSONArray("done_this_week")?.let { a -> for (i in 0 until a.length()) done.add(a.optInt(i)) }
                total.intValue = r.optInt("total_sessions")
                if (day < 0) day = r.optInt("today")
                // Any other status, including a missing one, keeps the polling going.
                if (r.optString("status") == "ready" || r.optString("status") == "failed") break
            }
            delay(4000)
        }
    }
    // Until the first response arrives, only the loading view is drawn.
    val d = data ?: return Loading()
    // With no plan object yet, a failed status shows the error and every other status is treated
    // as still building.
    val plan = d.optJSONObject("plan") ?: return Column(Modifier.fillMaxSize().background(Palette.chalk).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (d.optString("status") == "failed") EmptyState("⚠️", "ساخت برنامه با مشکل روبه‌رو شد. از سایت دوباره تلاش کن یا با پشتیبانی تماس بگیر.")
        else { Loading(); Text("مربی هوشمند در حال طراحی برنامه توست…", color = Palette.ink, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
    }
    val days = objects(plan.optJSONArray("days"))
    // Indices of the non-rest days, passed to the header content together with done and total.
    val training = days.indices.filter { !days[it].optBoolean("rest") }
    // Clamps the chosen day into the list's range; the picker, done state, label and toggle use
    // the clamped index too. maxOf keeps the upper bound at least 0 so coerceIn stays valid when
    // there are no days, in which case getOrNull gives null and no day content is drawn.
    val at = day.coerceIn(0, maxOf(0, days.size - 1))
    val cur = days.getOrNull(at)
    LazyColumn(Modifier.fillMaxSize().background(Palette.chalk), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { WorkoutPlanItemContent(done, training, plan, total, days) }
        item {
            Card(color = Palette.goldSoft) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(plan.optString("title"), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, lineHeight = 24.sp)
                    Text(plan.optString("summary"), color = Palette.inkMute, fontSize = 12.sp, lineHeight = 20.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                        Chip("🏋️ " + plan.optString("days_per_week") + " روز/هفته")
                        Chip("⏱️ " + plan.optString("session_minutes") + " دقیقه")
                        // This counts every entry in days, rest days included, not the days per
                        // week.
                        Chip("${days.size} روز")
                    }
                }
            }
        }
        // A pick writes day, and the next composition clamps it into at.
        item { DayPicker(days, at, d) { day = it } }
        if (cur != null) {
            // A rest day gets only this card: no toggle, warm-up, exercises or cool-down.
            if (cur.optBoolean("rest")) item {
                Card { Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("😴", fontSize = 26.sp); Text("روز استراحت", fontWeight = FontWeight.ExtraBold); Text("استراحت بخشی از تمرین است 💪", color = Palette.inkMute, fontSize = 12.sp)
                } }
            } else {
                item {
                    val dayDone = done.contains(at)
                    Card {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The day number is at plus one, and the count compares done.size with
                            // the total. For example, at 2 with three days done out of 12 sessions
                            // reads as day 3 and 3 of 12.
                            Text("روز ${at + 1} · ${done.size} از ${total.intValue} جلسه", color = Palette.rope, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                            Text(cur.optString("focus"), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, lineHeight = 24.sp)
                            Text("${cur.optString("duration")} · ${dateFa(cur.optString("date"))}", color = Palette.inkMute, fontSize = 11.sp)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Button(onClick = { scope.launch {
                                    // Sends the zero-based index at. ok is true only when the JSON
                                    // carries success true, so a failed request or a missing field
                                    // leaves done unchanged.
                                    val ok = Api.post("workout/plans/$id/toggle_session", JSONObject().put("day", at)).json?.optBoolean("success") == true
                                    // The action follows dayDone as read when this item was composed:
                                    // remove if it was done, add otherwise.
                                    if (ok) { if (dayDone) done.remove(at) else done.add(at) } }
                                }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = if (dayDone) Palette.win else Palette.rope)) {
                                    // The label and the button color both follow the same dayDone
                                    // value.
                                    Text(if (dayDone) "✓ انجام شد" else "علامت‌زدن به‌عنوان انجام‌شده", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
                // Blank entries are dropped, so a section whose list is absent or all blank is
                // left out entirely.
                val warm = strings(cur.optJSONArray("warmup"))
                if (warm.isNotEmpty()) item { Card { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("🔥 گرم‌کردن", color = Palette.gold, fontWeight = FontWeight.ExtraBold)
                    warm.forEach { Text("• $it", fontSize = 12.sp, color = Palette.ink) } } } }
                val ex = objects(cur.optJSONArray("exercises"))
                val exRow = WorkoutExerciseItemContent(ex)
                // The builder is called once per exercise index inside the lazy item scope.
                items(ex.size) { with(exRow) { invoke(it) } }
                val cool = strings(cur.optJSONArray("cooldown"))
                if (cool.isNotEmpty()) item { Card { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("🧘 سردکردن", color = Palette.win, fontWeight = FontWeight.ExtraBold)
                    cool.forEach { Text("• $it", fontSize = 12.sp, color = Palette.ink) } } } }
            }
        }
        // optString gives an empty string for a missing key, which hides this card.
        val progression = plan.optString("progression")
        if (progression.isNotBlank()) item { Card(color = Palette.poolSoft) { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("📈 پیشرفت", color = Palette.pool, fontWeight = FontWeight.ExtraBold); Text(progression, fontSize = 12.sp, lineHeight = 20.sp) } } }
        val tips = strings(plan.optJSONArray("tips"))
        if (tips.isNotEmpty()) item { Card { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("✨ نکات مربی", color = Palette.rope, fontWeight = FontWeight.ExtraBold)
            tips.forEach { Text("• $it", fontSize = 12.sp, lineHeight = 20.sp) } } } }
        item { Text("💪 هر جلسه را کامل کن؛ ادامه و ثبات بهترین نتیجه را می‌دهد.", textAlign = TextAlign.Center, color = Palette.inkMute, fontSize = 11.sp, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) }
    }
}

/**
 * A small rounded label on the chalk background, used for the plan's stat row.
 */
@Composable internal fun Chip(text: String) = Text(text, color = Palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(Palette.chalk, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 4.dp))

/** The strings of [arr] in order; null gives an empty list and blank entries are skipped. */
internal fun strings(arr: JSONArray?): List<String> =
    if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }

/** An ISO date (or date-time) as y/m/d in Persian digits; blank gives "". */
internal fun dateFa(iso: String): String = if (iso.isBlank()) "" else fa(iso.take(10).replace('-', '/'))

/** The plan's days in a row to pick from: [selected] is filled, today (d's "today") and rest days are marked. */
@Composable
internal fun DayPicker(days: List<JSONObject>, selected: Int, d: JSONObject, onPick: (Int) -> Unit) {
    // Defaults to -1 when the field is absent, so no chip is labelled as today.
    val today = d.optInt("today", -1)
    // Scrolls sideways, so long plans do not squeeze the chips.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        days.forEachIndexed { i, dd ->
            val on = i == selected
            val rest = dd.optBoolean("rest")
            // Tapping a chip only reports its index; the caller owns the selection and passes it
            // back as selected.
            Column(
                Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) Palette.pool else Color.White)
                    .clickable { onPick(i) }.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(dd.optString("day"), color = if (on) Color.White else if (rest) Palette.inkMute else Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The today label wins over the rest label, and other days show their one-based
                // number, so a selected rest day that is also today still reads as today.
                Text(if (i == today) "امروز" else if (rest) "استراحت" else "روز ${fa(i + 1)}", color = if (on) Color.White else Palette.inkMute, fontSize = 11.sp)
            }
        }
    }
}
