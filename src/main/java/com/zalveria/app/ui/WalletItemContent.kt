package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.math.abs

/** Row of the wallet transaction list: description and age on the left, signed amount on the right. */
@Composable
fun LazyItemScope.WalletItemContent(items: List<Any?>, index: Int) {
    run {
        // Every entry must be a JSONObject; any other value, including null, throws
        // ClassCastException here.
        val t = items[index] as JSONObject
        // optInt yields 0 when "amount" is missing or not numeric, so such a row still renders as
        // a credit.
        val amount = t.optInt("amount")
        Row(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val description = t.optString("description")
                Text(description, color = Palette.ink, fontSize = 14.sp)
                val timeAgo = timeAgo(t.optString("created_at"))
                Text(timeAgo, color = Palette.inkMute, fontSize = 11.sp)
            }
            // "\u2212" is the typographic minus sign
            val amountText = (if (amount >= 0) "+" else "\u2212") + fa(abs(amount))
            // One amount >= 0 test picks both sign and colour, so zero counts as a credit: 0 shows
            // "+" with fa(0) in Palette.win.
            Text(amountText, color = if (amount >= 0) Palette.win else Palette.rope, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Item content for a lazy list: index selects from items, and d supplies the wallet's coin balance
 * that is compared against each offer's cost.
 */
@Composable
fun LazyItemScope.WalletOfferItemContent(items: List<*>, d: JSONObject, scope: CoroutineScope, message: MutableState<String?>, tick: MutableIntState, index: Int) {
    run {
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
