package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The keys are the period values sent to the report call; list order is the order of the selector
 * segments.
 */
private val PERIODS = listOf("day" to "روزانه", "week" to "هفتگی", "month" to "ماهانه")

/**
 * These maps share the activity type keys.
 */
private val TYPE_ICON = mapOf("walk" to "🚶", "run" to "🏃", "bike" to "🚴")
private val TYPE_COLOR = mapOf(
    "walk" to Color(0xFF0FA3B1),
    "run" to Color(0xFFFF5D73),
    "bike" to Color(0xFFF5B700),
)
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
        var period by remember { mutableStateOf("week") }
        var anchor by remember { mutableStateOf("") }
        var report by remember { mutableStateOf<JSONObject?>(null) }
        var loading by remember { mutableStateOf(true) }
        var error by remember { mutableStateOf<String?>(null) }
        // metric is not a key of the effect, so switching it reuses the loaded report without a
        // new request.
        var metric by remember { mutableStateOf("calories") }
        var refresh by remember { mutableStateOf(0) }

        // Restarts whenever any key changes, cancelling a request still in flight. refresh is a
        // plain counter bumped to reload with the same period and anchor. report is not cleared
        // first, so the previous dashboard stays visible until the new one arrives, and stays
        // after a failure.
        LaunchedEffect(reloadKey, period, anchor, refresh) {
            loading = true; error = null
            Api(ctx).report(period, anchor)
                .onSuccess { report = it }
                .onFailure { error = it.message }
            loading = false
        }

        Column(
            Modifier.fillMaxSize().background(Palette.Chalk)
                .verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Bumping refresh after onStop makes the just-stopped session appear in the report.
            TrackerCard(onStart, onPause, onResume, { onStop(); refresh++ })

            // Period selector.
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(4.dp),
            ) {
                PERIODS.forEach { (key, label) ->
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (period == key) Palette.Pool else Color.Transparent)
                            .clickable { period = key; anchor = "" }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (period == key) Color.White else Palette.InkSoft,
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
                    // "Next" is disabled while the current period is shown.
                    TextButton(onClick = { anchor = rep.optString("prev") }) { Text("‹ قبل") }
                    Text(
                        rep.optString("label").fa(),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        color = Palette.Ink,
                    )
                    // Both anchors come from the report itself, so the screen does no date
                    // arithmetic of its own.
                    TextButton(
                        onClick = { anchor = rep.optString("next") },
                        enabled = !rep.optBoolean("is_current"),
                    ) { Text("بعدی ›") }
                }

                Dashboard(rep, period, metric, { metric = it },
                    onShare = { sessionId ->
                        scope.launch {
                            // On success the new post's id opens it; a failure is shown in the
                            // same error line as load errors and is cleared by the next reload.
                            Api(ctx).activityPost(sessionId)
                                .onSuccess { onOpenPost(it.optInt("id")) }
                                .onFailure { error = it.message }
                        }
                    },
                    onDelete = { sessionId ->
                        scope.launch {
                            // Only a successful delete triggers a reload.
                            Api(ctx).deleteActivity(sessionId)
                                .onSuccess { refresh++ }
                        }
                    },
                )
            }

            // The spinner shows only while nothing has loaded yet; later reloads keep the old
            // report on screen instead.
            if (loading && report == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Palette.Pool)
                }
            }
            error?.let { Text(it, color = Palette.Rope, fontSize = 13.sp) }

            Spacer(Modifier.height(8.dp))
        }
    }
}
