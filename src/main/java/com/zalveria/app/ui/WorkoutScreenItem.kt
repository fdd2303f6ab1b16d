/*
 * Draws the gradient card that starts a new workout plan. An optional JSON object decides whether
 * the card can be tapped and what price it shows. A tap runs a WorkoutNavClick, which pushes the
 * web screen for the plan-building page.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
internal fun LazyItemScope.WorkoutScreenItem(d: JSONObject?, nav: Nav) {
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(Palette.ink, Palette.poolDark)), RoundedCornerShape(24.dp))
                .clickable(enabled = d?.optBoolean("enabled", true) != false, onClick = remember(nav) { WorkoutNavClick(nav) })
                .padding(20.dp)
        ) {
            Text("🏋️ برنامه تمرینی هوشمند", fontSize = 19.sp, fontWeight = FontWeight.Black, color = Color.White)
            Text("برنامه هفتگی مخصوص هدف، سطح، وسایل و وقت تو؛ با ست، تکرار و نکته‌های اجرای درست هر حرکت.", Modifier.padding(top = 6.dp), fontSize = 13.sp, lineHeight = 22.sp, color = Color(0xFFC2EEF1))
            // A null object, a missing price or zero all give 0; a negative price does too in
            // effect, since only values above 0 are shown as a cost.
            val price = d?.optInt("price") ?: 0
            // For example, a price of 50000 goes through faGrouped and gets the toman label, while
            // 0 shows the free label instead.
            Text(
                "ساخت برنامه جدید ← ${if (price > 0) "${faGrouped(price)} تومان" else "رایگان"}",
                Modifier.padding(top = 12.dp),
                fontWeight = FontWeight.Bold, color = Color.White
            )
        }
}

/** The new-plan action: no in-app form builds a plan, so the site's page for it opens in the web screen. */
internal class WorkoutNavClick(private val nav: Nav) : () -> Unit {
    override fun invoke() = nav.push(Screen.Web("/workout/create", "برنامه تمرینی جدید"))
}
