/*
 * Draws one tappable card per diet plan JSON object, showing its title, status and calorie target,
 * and pushes that plan's screen through nav when tapped.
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

internal class DietItemContent(
    private val items: List<JSONObject>,
    private val nav: Nav
) {
    /**
     * As a LazyItemScope extension it can only be called inside a lazy list item, and index must
     * lie within items or the lookup throws.
     */
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val p = items[index]
        // The order background, then clickable, then padding makes the tap area cover the whole
        // rounded card, padding included; optInt gives 0 when id is missing or not a number.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp))
                .clickable { nav.push(Screen.DietPlan(p.optInt("id"))) }.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) lets the text take the remaining width, which keeps the chevron at the
            // end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(p.optString("title"), color = Palette.ink, fontWeight = FontWeight.Bold)
                Text(
                    "${p.optString("status_label")} · هدف ${p.optInt("calories_target").faGrouped()} کالری",
                    color = Palette.inkMute,
                    fontSize = 12.sp
                )
            }
            Text("‹", color = Palette.inkMute, fontSize = 22.sp)
        }
    }
}
