/*
 * Draws one workout-program row for a lazy list from the JSON object at the given index. The left
 * column shows the title, the goal and the weekly day count, and a rounded status pill sits on the
 * right. Tapping the row passes nav and the same JSON object to WorkoutPlanClick. Missing keys
 * read as an empty string or 0 through the opt getters.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** One program row — status badge + days/week summary; tapping it runs the click action. */
class WorkoutItem(private val items: List<JSONObject>, private val nav: Nav) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val p = items[index]
        Row(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).clickable(onClick = WorkoutPlanClick(nav, p)).padding(14.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1f, the text column takes all the width the badge leaves, so the badge
            // stays at the row's right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(p.optString("title"), color = Palette.ink, fontWeight = FontWeight.Bold)
                // A missing days_per_week reads as 0 and is passed through fa before the Persian
                // per-week label.
                Text("${p.optString("goal")} · ${fa(p.optInt("days_per_week"))} روز در هفته", color = Palette.inkMute, fontSize = 12.sp)
            }
            // Only the exact status "ready" gets the green badge colours. Any other or missing
            // status gets the gold style.
            val ready = p.optString("status") == "ready"
            Text(p.optString("status_label"),
                Modifier.background(if (ready) Color(0xFFE3F6EC) else Palette.goldSoft, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (ready) Palette.win else Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
