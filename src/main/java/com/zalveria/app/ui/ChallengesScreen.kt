/*
 * Shows the user's challenges and a single challenge's page. Both load from Api into a remembered
 * Result, where null means still loading. ChallengesScreen refetches when the status filter,
 * nav.refresh or its retry tick changes. ChallengeScreen refetches when the slug or its tick
 * changes, and the tick is also handed to the save action. The challenge page keeps the picked
 * day, the typed value and the note in its own state, and step does the arithmetic on a number
 * held as text.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api

/** Screen.Challenges: the "new challenge" card, the status filter and my challenges of that status. */
@Composable
internal fun ChallengesScreen(nav: Nav) {
    // The screen starts on "active"; the same keys are used by PillTabs and are sent as-is in the
    // query string.
    val status = remember { mutableStateOf("active") }
    val result = remember { mutableStateOf<Api.Result?>(null) }
    val tick = remember { mutableStateOf(0) }
    // A change to any of the three keys restarts the fetch, and clearing result first shows the
    // spinner rather than the old list during the reload.
    LaunchedEffect(status.value, nav.refresh, tick.value) {
        result.value = null
        result.value = Api.get("challenges/mine?status=" + status.value)
    }
    // This is remembered per status state, so recompositions reuse one handler instead of making a
    // new one each time.
    val onStatus = remember(status) { ChallengesStatusUpdate(status) }
    LazyColumn(
        Modifier.fillMaxSize().background(Palette.chalk),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The new-challenge item and the filter tabs always come first, whatever state the list
        // below is in.
        item { ChallengesItemContent(nav) }
        item {
            PillTabs(listOf("active" to "در جریان", "completed" to "کامل‌شده", "all" to "همه"), status.value, onStatus)
        }
        val r = result.value
        when {
            r == null -> item { Loading() }
            // A failed call shows its message, and retry bumps tick, which restarts the effect
            // above.
            !r.ok -> item { ErrorBox(error(r)) { tick.value++ } }
            else -> {
                // objects turns a missing data array into an empty list and skips entries that are
                // not objects, so a bad response shape shows the empty state.
                val list = objects(r.json?.optJSONArray("data"))
                if (list.isEmpty()) item { EmptyState("🏆", "چالشی در این بخش نداری.") }
                // items with an empty list adds nothing, so no else branch is needed; each row
                // opens Screen.Challenge with its slug.
                items(list) { c -> ChallengeRow(c) { nav.push(Screen.Challenge(c.optString("slug"))) } }
            }
        }
    }
}

/** Adds [delta] to the number in [value] (blank or unreadable counts as 0), never going below 0. */
internal fun step(value: MutableState<String>, delta: Int) {
    // Blank or non-numeric text counts as 0, and the sum is floored at 0: "3" with -1 gives 2.0,
    // "" with -1 gives 0.0, and "2.5" with +1 gives 3.5.
    val v = ((value.value.toDoubleOrNull() ?: 0.0) + delta).coerceAtLeast(0.0)
    // Whole results print without a decimal point, so 2.0 becomes "2", while others keep Double's
    // form, such as "3.5".
    value.value = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}

/**
 * Screen.Challenge: its progress, a day of its calendar, a value stepped or typed and a note, saved
 * as a check-in; a saved check-in reloads the page.
 */
@Composable
internal fun ChallengeScreen(nav: Nav, slug: String) {
    val scope = rememberCoroutineScope()
    val result = remember { mutableStateOf<Api.Result?>(null) }
    val tick = remember { mutableIntStateOf(0) }
    val day = remember { mutableStateOf("") }
    val value = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Unlike the list screen, the effect does not clear result; the retry below clears it itself
    // so the spinner shows.
    LaunchedEffect(slug, tick.intValue) { result.value = Api.get("challenges/$slug") }
    // Until a result arrives the whole screen is the spinner, and the return ends the composable
    // early.
    val r = result.value ?: return Loading()
    val d = r.json?.optJSONObject("data")
    // Both a failed call and a missing data object lead to the error box.
    if (!r.ok || d == null) return ErrorBox(error(r)) { result.value = null; tick.intValue++ }
    // With no day picked, the server's today is used; tapping a calendar day sets day, and
    // selected drives both the highlight and what is saved.
    val selected = day.value.ifEmpty { d.optString("today") }
    Column(
        Modifier.fillMaxSize().background(Palette.chalk).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Card {
            Text(d.optString("title"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text(d.optString("description"), Modifier.padding(top = 4.dp), color = Palette.inkSoft, fontSize = 13.sp, lineHeight = 20.sp)
            Text(
                "${fa(d.optInt("participants_count"))} شرکت‌کننده · ${fa(d.optInt("days"))} روز",
                Modifier.padding(top = 6.dp), color = Palette.inkMute, fontSize = 12.sp,
            )
            // The progress block appears only when the response includes a progress object.
            d.optJSONObject("progress")?.let { p ->
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("پیشرفت تو", Modifier.weight(1f), color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("${fa(p.optInt("percent"))}٪", color = Palette.win, fontSize = 14.sp, fontWeight = FontWeight.Black)
                }
                // The fraction is remembered per progress object, and each reload brings a new p,
                // which recomputes it.
                LinearProgressIndicator(
                    progress = remember(p) { ProgressFraction(p) },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp).clip(RoundedCornerShape(4.dp)),
                    color = Palette.win, trackColor = Palette.line,
                )
                if (p.optBoolean("completed")) Text("🏅 این چالش را کامل کرده‌ای", Modifier.padding(top = 6.dp), color = Palette.win, fontSize = 12.sp)
            }
        }
        Card {
            Text("ثبت روزانه", color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Scrolled to its end at first, where today is.
            Row(Modifier.fillMaxWidth().padding(top = 10.dp).horizontalScroll(rememberScrollState(Int.MAX_VALUE)), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                objects(d.optJSONArray("calendar")).forEach { c ->
                    val date = c.optString("date")
                    // While day is empty, the entry whose date equals today is the highlighted
                    // one.
                    val on = date == selected
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).background(if (on) Palette.pool else Palette.chalk)
                            .clickable(onClick = SelectDayAction(date, day)).padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("روز ${fa(c.optInt("day"))}", color = if (on) Color.White else Palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // A tick marks a day that is done, and a dot marks one that is not.
                        Text(if (c.optBoolean("done")) "✓" else "·", color = if (on) Color.White else Palette.win, fontSize = 12.sp)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                StepButton("−", DecrementValueAction(value))
                // Typed text goes through DigitsOnlyFilter(value) rather than straight into value,
                // and the keyboard offers decimals.
                BasicTextField(
                    value.value, DigitsOnlyFilter(value), Modifier.width(110.dp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    textStyle = TextStyle(color = Palette.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center),
                    decorationBox = { inner -> CenteredValueBox(value, inner) },
                )
                StepButton("+", IncrementValueAction(value))
            }
            // The challenge's unit is shown under the value, centred.
            Text(d.optString("unit"), Modifier.fillMaxWidth(), color = Palette.inkMute, fontSize = 12.sp, textAlign = TextAlign.Center)
            SoftField(note.value, NoteLimiter(note), "یادداشت (اختیاری)", Modifier.padding(top = 10.dp).background(Palette.chalk, RoundedCornerShape(14.dp)))
            // While busy the action is an empty lambda, so taps during a save do nothing;
            // SaveCheckinAction receives every state it reads or sets, including tick, which
            // reloads the page.
            PillButton(
                if (busy.value) "در حال ثبت…" else "ثبت",
                if (busy.value) ({}) else SaveCheckinAction(scope, busy, selected, slug, note, value, message, tick),
                Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            // The message line takes space only once there is a message to show.
            if (message.value.isNotEmpty()) Text(message.value, Modifier.fillMaxWidth().padding(top = 8.dp), color = Palette.inkSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Palette.poolSoft).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Palette.pool, fontSize = 22.sp, fontWeight = FontWeight.Black)
    }
}
