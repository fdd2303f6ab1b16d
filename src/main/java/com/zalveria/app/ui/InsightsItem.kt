/*
 * Renders one lazy-list entry from a JSON object as two equal-width white rounded cards, each
 * showing a large formatted metric value above a small bold label.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Two side-by-side metric cards: interaction count and engagement rate.
@Composable
fun LazyItemScope.InsightsItem(json: JSONObject) {
    // Missing keys do not throw: optInt yields 0 and optDouble yields NaN, and both pass straight
    // into the formatting helpers.
    val metrics = listOf(
        faGrouped(json.optInt("interactions")) to "تعامل‌ها",
        (fa1(json.optDouble("engagement_rate")).removeSuffix("٫۰") + "٪") to "نرخ تعامل"
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each pair destructures into value and label, and weight(1f) on every card splits the row
        // width evenly after the 10dp gap.
        metrics.forEach { (v, l) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                // The value sits first at 26sp, with the 12sp muted label stacked below it.
                Text(v, color = Palette.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
                Text(l, color = Palette.inkMute, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
