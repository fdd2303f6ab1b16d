package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

/**
 * Renders one row of a lazy list per entry of items, chosen by position.
 */
internal class WorkoutPlanItemContent(
    private val items: List<JSONObject>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items; any other value throws IndexOutOfBoundsException.
        val ex = items[index]
        Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(14.dp)) {
            Box(Modifier.size(40.dp).background(Palette.poolSoft, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { 
                // Numbering is 1-based, so the first entry shows fa(1).
                Text(fa(index + 1), color = Palette.pool, fontWeight = FontWeight.Black) 
            }
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top) {
                Text(ex.optString("name"), color = Palette.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // optString returns an empty string for a missing key, so absent fields drop their
                // line or chip instead of showing empty text.
                if (ex.optString("muscle").isNotBlank()) Text(ex.optString("muscle"), color = Palette.pool, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // optInt gives 0 when "sets" is missing or not a number, so the chip is hidden
                    // then, and for negative counts.
                    if (ex.optInt("sets") > 0) Chip("ست ${fa(ex.optInt("sets"))}")
                    if (ex.optString("reps").isNotBlank()) Chip("تکرار ${fa(ex.optString("reps"))}")
                    if (ex.optString("rest").isNotBlank()) Chip("استراحت ${fa(ex.optString("rest"))}")
                }
                if (ex.optString("notes").isNotBlank()) Text("💡 ${ex.optString("notes")}", color = Palette.inkSoft, fontSize = 13.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
