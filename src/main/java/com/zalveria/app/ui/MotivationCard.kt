/*
 * Draws a motivation card from a JSONObject: a greeting, an animated ring showing the share of
 * tasks done, a streak flame with a hint line, a row of week days, one row per task and a closing
 * quote. Every field is read with the opt getters, so a missing key gives 0, false or an empty
 * string instead of throwing. The stateless MotivationCard only reports taps through its two
 * callbacks. The overload turns those callbacks into a link opened through nav and a coroutine
 * that posts the diet check and hands back the returned data object. StreakScreen keeps the JSON
 * in remembered state, fills it once, shows Loading while it is null, and swaps in each card that
 * a diet check returns.
 */
package com.zalveria.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Accent for the progress arc, active week days, done-task tiles and the quote mark.
 */
private val Mint = Color(0xFF5EEAD4)
/**
 * Dark end of the card's diagonal background gradient.
 */
private val Deep = Color(0xFF0D1220)

/** نشان پویای شعلهٔ زنجیره — وقتی روشن است کمی تپش دارد. */
@Composable
fun FlameBadge(on: Boolean, size: Int = 50) {
    // The transition runs forever in both states. When on is false each target equals its initial
    // value, so s stays at 1 and nothing visibly moves.
    val t = rememberInfiniteTransition(label = "flame")
    // Pulse scale goes 1 → 1.08 over 700 ms, then reverses.
    val s by t.animateFloat(
        initialValue = 1f, targetValue = if (on) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "s",
    )
    // Rocking angle goes −3° → 3° over 900 ms, then reverses. When off it sits at −3, but the
    // icon's rotation is forced to 0 in that case anyway.
    val r by t.animateFloat(
        initialValue = -3f, targetValue = if (on) 3f else -3f,
        animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "r",
    )
    // Corner radius and icon size scale with size. With the default 50 the corners are 16 dp and
    // the icon is 28 dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.32f).dp))
            .background(
                if (on) Brush.linearGradient(listOf(Color(0xFFFFB347), Palette.rope))
                else Brush.linearGradient(listOf(Color(0x22FFFFFF), Color(0x11FFFFFF))),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A lit badge gets a white icon on a warm gradient. An unlit one gets a translucent icon
        // on a faint white wash.
        Icon(
            Ico.flame, null,
            Modifier
                .size((size * 0.56f).dp)
                .graphicsLayer(scaleX = s, scaleY = s, rotationZ = if (on) r else 0f),
            tint = if (on) Color.White else Color(0x77FFFFFF),
        )
    }
}

@Composable
fun MotivationCard(
    data: JSONObject,
    name: String,
    onOpen: (String) -> Unit,
    onDietCheck: () -> Unit,
) {
    // optInt returns 0 when the key is absent, which takes the card down its "no streak yet" path.
    val streak = data.optInt("streak")
    val tasks = data.optJSONArray("tasks").objects()
    // A task counts as done only when its "done" flag is true. A missing flag counts as not done.
    val done = tasks.count { it.optBoolean("done") }
    // For example, 2 of 5 tasks done gives 0.4. An empty list yields 0 instead of 0/0, which would
    // be NaN and break the arc sweep.
    val progress = if (tasks.isEmpty()) 0f else done / tasks.size.toFloat()

    // The Canvas reads ring.value rather than progress, so each animation frame redraws the arc at
    // its current fraction.
    val ring = remember { Animatable(0f) }
    // The Animatable is remembered once at 0, and the effect restarts whenever progress changes, so the
    // ring eases from wherever it currently is to the new value over 1100 ms instead of jumping.
    LaunchedEffect(progress) { ring.animateTo(progress, tween(1100, easing = FastOutSlowInEasing)) }

    // Two backgrounds are stacked. The first is a linear gradient from the top-right corner to the
    // bottom-left (the infinite offsets pin it to the edges). The second is a radial glow centred
    // at x = 900 px on the top edge with a 700 px radius, drawn over it.
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    listOf(Palette.poolDark, Deep),
                    Offset(Float.POSITIVE_INFINITY, 0f),
                    Offset(0f, Float.POSITIVE_INFINITY),
                ),
            )
            .background(Brush.radialGradient(listOf(Color(0x5525B3BD), Color.Transparent), Offset(900f, 0f), 700f))
            .padding(18.dp),
    ) {
        // ── هدر: سلام + حلقهٔ پیشرفت ─────────────────────
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // The greeting is joined with a Persian comma to the first word of name. A name
                // without a space is used whole, because substringBefore returns the full string
                // when the delimiter is missing.
                Text(data.optString("greeting") + "، " + name.substringBefore(' '),
                    color = Color(0xB3FFFFFF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("انگیزه امروز", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
            Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                // First a full faint circle is drawn as the track, then the progress arc. The arc
                // starts at −90° (twelve o'clock) and sweeps 360 × fraction, so 0.4 gives 144°. It
                // is skipped at 0 so the round cap does not leave a stray dot.
                Canvas(Modifier.size(64.dp)) {
                    val stroke = 7.dp.toPx()
                    drawArc(Color(0x24FFFFFF), 0f, 360f, false, style = Stroke(stroke))
                    if (ring.value > 0f) drawArc(
                        Mint, -90f, 360f * ring.value, false,
                        style = Stroke(stroke, cap = StrokeCap.Round),
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(fa(done), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, lineHeight = 18.sp)
                    Text("از ${fa(tasks.size)}", color = Color(0xA6FFFFFF), fontSize = 10.sp, lineHeight = 12.sp)
                }
            }
        }

        // ── شعلهٔ زنجیره + پیام ───────────────────────────
        Row(
            Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0x14FFFFFF))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flame is lit and animated only for a positive streak.
            FlameBadge(streak > 0)
            Column(Modifier.padding(start = 12.dp)) {
                if (streak > 0) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(fa(streak), color = Color.White, fontSize = 32.sp,
                            fontWeight = FontWeight.Black, lineHeight = 32.sp)
                        Text("  روز پشت سر هم", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text("زنجیره\u200cات را از امروز شروع کن", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                }
                val next = data.optInt("next_milestone")
                // Branch order matters. An existing streak with no activity today shows the
                // warning before any milestone text. A zero streak shows the first-reward line.
                // Otherwise the milestone countdown is shown, for example streak 5 with
                // next_milestone 7 gives 2 days left. When no milestone is set (0), the best
                // streak is shown.
                val hint = when {
                    !data.optBoolean("active_today") && streak > 0 -> "امروز یک فعالیت ثبت کن تا زنجیره\u200cات نشکند."
                    streak == 0 -> "۳ روز پشت سر هم = اولین جایزه 🎁"
                    next > 0 -> "${fa(next - streak)} روز دیگر تا جایزه زنجیره ${fa(next)} روزه 🎁"
                    else -> "رکورد تو: ${fa(data.optInt("best_streak"))} روز"
                }
                Text(hint, color = Color(0xA6FFFFFF), fontSize = 11.sp)
            }
        }

        // ── روزهای هفته ──────────────────────────────────
        Row(
            Modifier.padding(top = 14.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each day circle has one of four looks. Active days get a mint fill and a check.
            // Today, when not active, gets a 2 dp mint ring. Future days get a transparent fill
            // with a faint 1.5 dp ring. Past inactive days get a faint fill and no ring. An active
            // today gets no ring, since the border check needs !active.
            for (d in data.optJSONArray("week").objects()) {
                val active = d.optBoolean("active")
                val isToday = d.optBoolean("today")
                val future = d.optBoolean("future")
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(
                                if (active) Brush.linearGradient(listOf(Color(0xFFA7F3D0), Mint))
                                else Brush.linearGradient(
                                    listOf(
                                        if (future) Color.Transparent else Color(0x1AFFFFFF),
                                        if (future) Color.Transparent else Color(0x1AFFFFFF),
                                    ),
                                ),
                            )
                            .then(if (isToday && !active) Modifier.border(2.dp, Mint, CircleShape)
                                else if (future) Modifier.border(1.5.dp, Color(0x24FFFFFF), CircleShape)
                                else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (active) Icon(Ico.check, null, Modifier.size(15.dp), tint = Color(0xFF0D4249))
                    }
                    // Only today's label is full white; the other labels are dimmed.
                    Text(d.optString("label"), Modifier.padding(top = 3.dp),
                        color = if (isToday) Color.White else Color(0x8CFFFFFF),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── مأموریت‌ها ────────────────────────────────────
        for (t in tasks) {
            // A done row is dark, translucent and struck through. A pending row is white with ink
            // text. In both cases tapping the row opens the task's url.
            val isDone = t.optBoolean("done")
            Row(
                Modifier
                    .padding(top = 7.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (isDone) Color(0x1AFFFFFF) else Color.White)
                    .clickable { onOpen(t.optString("url")) }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon key picks a two-colour gradient for pending tasks. Any unknown or empty
                // key falls back to the blue-violet pair. Done tasks ignore this and use a flat
                // mint tile.
                val tone = when (t.optString("icon")) {
                    "workout" -> listOf(Color(0xFFFFCB2E), Color(0xFFF08A00))
                    "diet" -> listOf(Color(0xFFFF7C8D), Color(0xFFE8405A))
                    "activity" -> listOf(Color(0xFF47D18E), Color(0xFF1F9A5F))
                    else -> listOf(Color(0xFF8B9DFF), Color(0xFF5B5BD6))
                }
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isDone) Brush.linearGradient(listOf(Mint, Mint)) else Brush.linearGradient(tone)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (isDone) Ico.check else Ico.task(t.optString("icon")), null,
                        Modifier.size(20.dp),
                        tint = if (isDone) Color(0xFF0D4249) else Color.White,
                    )
                }
                // Weight 1 lets the text column take the space left between the icon tile and the
                // trailing control. Title and hint are each cut to one line with an ellipsis.
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(t.optString("title"),
                        color = if (isDone) Color.White else Palette.ink,
                        fontSize = 14.sp, fontWeight = FontWeight.Black,
                        textDecoration = if (isDone) TextDecoration.LineThrough else null,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(t.optString("hint"),
                        color = if (isDone) Color(0x8CFFFFFF) else Palette.inkMute,
                        fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                when {
                    // ثبت فوری وعده از همین کارت
                    !isDone && t.optBoolean("checkable") -> Text(
                        "رعایت کردم",
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Brush.linearGradient(listOf(Color(0xFFFF7C8D), Palette.rope)))
                            .clickable(onClick = onDietCheck)
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black,
                    )
                    // This branch is reached only for pending tasks that are not checkable, which
                    // get a chevron. Done tasks match no branch and show no trailing control. The
                    // checkable button above has its own clickable, so a tap on it calls
                    // onDietCheck and does not open the row's url.
                    !isDone -> Box(
                        Modifier.size(30.dp).clip(CircleShape).background(Palette.chalk),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Ico.chevLeft, null, Modifier.size(15.dp), tint = Palette.inkMute) }
                }
            }
        }

        // ── جمله ──────────────────────────────────────────
        Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.Top) {
            // The large opening quote mark sits beside the quote text, top-aligned.
            Text("“", color = Mint, fontSize = 30.sp, fontWeight = FontWeight.Black, lineHeight = 30.sp)
            Spacer(Modifier.width(6.dp))
            Text(data.optString("quote"), color = Color(0xD1FFFFFF), fontSize = 13.sp, lineHeight = 23.sp)
        }
    }
}

/**
 * The card with its actions: a task opens its url through [nav], and the diet check is posted and
 * the card that comes back is handed to [onChanged].
 */
@Composable
fun MotivationCard(data: JSONObject, nav: Nav, name: String, scope: CoroutineScope, onChanged: (JSONObject) -> Unit) =
    MotivationCard(data, name, { nav.openLink(it) }, {
        // The post runs on the caller's scope. If the response has no json or no "data" object,
        // the safe-call chain stops, onChanged is never called and the card keeps its old data.
        scope.launch { Api.post("motivation/diet-check").json?.optJSONObject("data")?.let(onChanged) }
    })

/** Screen.Streak: the motivation card (streak, best streak, week) on a screen of its own. */
@Composable
fun StreakScreen(nav: Nav, invalidateMe: () -> Unit) {
    // This scope belongs to the composition, so a pending diet-check request is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    val motivation = remember { mutableStateOf<JSONObject?>(null) }
    val myName = remember { mutableStateOf("") }
    // The Unit key makes the load run once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadFeedData(motivation, myName) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
        val m = motivation.value
        // A returned card replaces the state, which recomposes the card and animates the ring to
        // the new progress. invalidateMe is then called after the state is updated.
        if (m == null) Loading() else MotivationCard(m, nav, myName.value, scope) { motivation.value = it; invalidateMe() }
    }
}
