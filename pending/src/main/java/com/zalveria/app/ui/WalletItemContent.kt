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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs

/** Row of the wallet transaction list: description and age on the left, signed amount on the right. */
class WalletItemContent(private val items: List<Any?>) :
    @Composable
    LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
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
