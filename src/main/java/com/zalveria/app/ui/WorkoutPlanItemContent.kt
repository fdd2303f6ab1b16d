/*
 * Draws two kinds of lazy-list rows for a workout plan held as org.json objects.
 * WorkoutPlanItemContent draws a progress card: it counts the entries of done that also appear in
 * training, shows the running total, colours one cell for each element of days, and adds the plan
 * summary when it is not blank. WorkoutExerciseItemContent keeps a list of exercise objects and,
 * when invoked with an index, draws one numbered exercise row. Both read JSON through opt getters,
 * so a missing key gives an empty string, false or 0 instead of throwing.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Weekly progress card: completed sessions and a strip with one cell per plan day.
@Composable
internal fun LazyItemScope.WorkoutPlanItemContent(
    done: SnapshotStateList<Int>,
    training: List<Int>,
    plan: JSONObject,
    total: MutableIntState,
    days: List<JSONObject>
) {
    Column(modifier = Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Palette.ink, Palette.poolDark)), RoundedCornerShape(24.dp)).padding(18.dp)) {
        Text("پیشرفت این هفته", color = Color(0xFFC2EEF1), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Each element of done is checked against training, so duplicates in done count again:
        // done=[0,2,2,5] with training=[0,2,4] gives 3.
        val count = done.count { training.contains(it) }
        Text("${fa(count)} از ${fa(training.size)}", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Black)
        Text("جلسه انجام شده · مجموع ${fa(total.intValue)} جلسه", color = Color(0xFFC2EEF1), fontSize = 12.sp)
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The index i is the position in days and is looked up in done, so done holds day
            // indices.
            days.forEachIndexed { i, dd ->
                val rest = dd.optBoolean("rest")
                // Rest comes first, so a rest day keeps the faint colour even when its index is in
                // done.
                val bg = when {
                    rest -> Color(0x1AFFFFFF)
                    done.contains(i) -> Palette.win
                    else -> Color(0x33FFFFFF)
                }
                Box(modifier = Modifier.weight(1f).height(34.dp).clip(RoundedCornerShape(10.dp)).background(bg), contentAlignment = Alignment.Center) {
                    // Only the first character of the day name is shown. A missing "day" key gives
                    // an empty label.
                    Text(dd.optString("day").take(1), color = Color.White.copy(alpha = if (rest) 0.5f else 1f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        val summary = plan.optString("summary")
        // A missing or whitespace-only summary adds no text and no extra top padding.
        if (summary.isNotBlank()) {
            Text(summary, modifier = Modifier.padding(top = 12.dp), color = Palette.poolSoft, fontSize = 13.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * Holds the exercise list so that a lazy list can invoke it with an item index. The index must be
 * within items, or items[index] throws.
 */
internal class WorkoutExerciseItemContent(
    private val items: List<JSONObject>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val ex = items[index]
        Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(14.dp)) {
            Box(Modifier.size(40.dp).background(Palette.poolSoft, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { 
                // The badge number is 1-based, so index 0 shows 1.
                Text(fa(index + 1), color = Palette.pool, fontWeight = FontWeight.Black) 
            }
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top) {
                Text(ex.optString("name"), color = Palette.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The muscle line is omitted when blank, so the chip row moves up directly under
                // the name.
                if (ex.optString("muscle").isNotBlank()) Text(ex.optString("muscle"), color = Palette.pool, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // A missing or non-numeric "sets" reads as 0, which hides this chip. Reps and
                    // rest are strings, so they show only when not blank.
                    if (ex.optInt("sets") > 0) Chip("ست ${fa(ex.optInt("sets"))}")
                    if (ex.optString("reps").isNotBlank()) Chip("تکرار ${fa(ex.optString("reps"))}")
                    if (ex.optString("rest").isNotBlank()) Chip("استراحت ${fa(ex.optString("rest"))}")
                }
                // Notes are prefixed with a bulb glyph and shown below the chips only when not
                // blank.
                if (ex.optString("notes").isNotBlank()) Text("💡 ${ex.optString("notes")}", color = Palette.inkSoft, fontSize = 13.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}

