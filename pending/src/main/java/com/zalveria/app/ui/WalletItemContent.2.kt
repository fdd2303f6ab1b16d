package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Item content for a lazy list: index selects from items, and d supplies the wallet's coin balance
 * that is compared against each offer's cost.
 */
class WalletItemContent(private val items: List<*>, private val d: JSONObject, private val scope: CoroutineScope, private val message: MutableState<String?>, private val tick: MutableIntState) : @Composable LazyItemScope.(Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element must be a JSONObject; any other type throws ClassCastException here.
        val it = items[index] as JSONObject
        androidx.compose.foundation.layout.Row(modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(14.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start) {
            // Weight 1f gives the text column all the width left after the button.
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
                androidx.compose.material3.Text(text = it.optString("title"), color = Palette.ink, fontWeight = FontWeight.Bold)
                // Missing or non-numeric fields read as 0 through optInt, so such offers show
                // zero.
                androidx.compose.material3.Text(text = fa(it.optInt("discount_percent")) + "٪ تخفیف · " + fa(it.optInt("coins_cost")) + " کوین", color = Palette.inkMute, fontSize = 12.sp)
            }
            // Button is highlighted only when the wallet has enough coins for this offer
            SmallButton("دریافت", if (d.optInt("coins") >= it.optInt("coins_cost")) Palette.pool else Palette.inkMute, WalletBuyClick(scope = scope, it = it, message = message, tick = tick))
        }
    }
}
