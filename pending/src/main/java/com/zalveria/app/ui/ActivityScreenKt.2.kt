package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.tracking.TrackerHub
import kotlinx.coroutines.delay
import org.json.JSONObject

// Card with the tracking mode picker, live stats and the start, pause, resume and stop controls.
// The tracker state is polled from TrackerHub once a second.
@Composable
private fun TrackerCard(
    onStart: (String) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit
) {
    // Kept with plain remember, so the choice resets to auto when the card leaves composition.
    var mode by remember { mutableStateOf("auto") }
    // Reading once here lets the first frame show the real tracker state instead of waiting for
    // the first poll.
    var st by remember { mutableStateOf(JSONObject(TrackerHub.stateJson())) }
    LaunchedEffect(Unit) {
        // Runs until the card leaves composition. Each tick builds a new JSONObject, which never
        // equals the old one, so the card recomposes every second.
        while (true) { st = JSONObject(TrackerHub.stateJson()); delay(1000) }
    }
    // A missing status counts as idle. Any value other than running or paused shows the picker and
    // the start button.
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

        // The picker is hidden while a session is running or paused, so the mode cannot change
        // mid-session.
        if (!active) {
            // Mode picker before starting
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.chalk, RoundedCornerShape(14.dp))
                    .padding(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The first value of each pair is what onStart receives. The second is only shown.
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
            // Hours appear only from 3600 seconds and are not padded. For example, 3725 gives
            // 1:02:05 and 125 gives 02:05.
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
                LiveStat(fa1(st.optDouble("speed_kmh", 0.0)), "km/h")
            }
            // Null when type is missing or has no entry in TYPE_LABEL, in which case the GPS hint
            // text is shown.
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
                // One button toggles. It pauses while running and resumes while paused.
                OutlinedButton(
                    onClick = { if (isRunning) onPause() else onResume() },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text(if (isRunning) "توقف موقت" else "ادامه", fontWeight = FontWeight.Bold) }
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
