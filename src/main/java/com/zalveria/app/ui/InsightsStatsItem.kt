/*
 * Shows two equal-width white rounded stat cards side by side in a lazy list row, each with a
 * large number above a small label; the first card's number comes from reach and the second's from
 * the impressions key of insights.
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

/**
 * Callable only inside a lazy list item, since it extends LazyItemScope. Reach comes in as its own
 * argument, while impressions are read from insights.
 */
@Composable
fun LazyItemScope.InsightsStatsItem(reach: Int, insights: JSONObject) {
    // Stats
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The pairs are drawn in list order, so reach is the first card and impressions the
        // second. optInt gives 0 when impressions is missing or not numeric, so that card then
        // shows zero.
        listOf(
            reach to "حساب‌های دیده‌شده",
            insights.optInt("impressions") to "نمایش‌ها",
        ).forEach { (v, l) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(18.dp))
                    .background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The number goes through faGrouped before display and is the card's headline.
                Text(
                    faGrouped(v),
                    color = Palette.ink, fontSize = 26.sp, fontWeight = FontWeight.Black,
                )
                // The label sits below its number in smaller, muted, bold text.
                Text(l, color = Palette.inkMute, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

}
