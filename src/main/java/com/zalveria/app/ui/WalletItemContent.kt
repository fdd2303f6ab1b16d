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

/** Row of the wallet transaction list: description and age at the start, signed amount at the end. */
@Composable
fun LazyItemScope.WalletItemContent(items: List<JSONObject>, index: Int) {
    val t = items[index]
    // optInt yields 0 when "amount" is missing or not numeric, so such a row still renders as
    // a credit.
    val amount = t.optInt("amount")
    Row(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(t.optString("description"), color = Palette.ink, fontSize = 14.sp)
            Text(timeAgo(t.optString("created_at")), color = Palette.inkMute, fontSize = 11.sp)
        }
        // "\u2212" is the typographic minus sign
        val amountText = (if (amount >= 0) "+" else "\u2212") + fa(abs(amount))
        // One amount >= 0 test picks both sign and colour, so zero counts as a credit: 0 shows
        // "+" with fa(0) in Palette.win.
        Text(amountText, color = if (amount >= 0) Palette.win else Palette.rope, fontWeight = FontWeight.Black)
    }
}

/**
 * Item content for a lazy list: index selects from items, and wallet supplies the coin balance
 * that is compared against each offer's cost.
 */
@Composable
fun LazyItemScope.WalletOfferItemContent(items: List<JSONObject>, wallet: JSONObject, scope: CoroutineScope, message: MutableState<String?>, tick: MutableIntState, index: Int) {
    val offer = items[index]
    Row(modifier = Modifier
        .fillMaxWidth()
        .background(Color.White, RoundedCornerShape(16.dp))
        .padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Weight 1f gives the text column all the width left after the button.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = offer.optString("title"), color = Palette.ink, fontWeight = FontWeight.Bold)
            // Missing or non-numeric fields read as 0 through optInt, so such offers show
            // zero.
            Text(text = fa(offer.optInt("discount_percent")) + "٪ تخفیف · " + fa(offer.optInt("coins_cost")) + " کوین", color = Palette.inkMute, fontSize = 12.sp)
        }
        // Button is highlighted only when the wallet has enough coins for this offer
        SmallButton("دریافت", if (wallet.optInt("coins") >= offer.optInt("coins_cost")) Palette.pool else Palette.inkMute, WalletBuyClick(scope = scope, offer = offer, message = message, tick = tick))
    }
}
