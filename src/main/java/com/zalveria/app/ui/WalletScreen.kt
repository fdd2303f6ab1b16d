/*
 * Fetches the wallet on entry and again whenever a successful redeem moves tick or the error box
 * bumps retry, then builds one lazy list from the answer. Until the first answer the list holds
 * only a loader, and after a failure only an error box. Otherwise it shows the balance card, the
 * latest redeem message, the offers and the transactions, each section with its own empty state.
 * The message and tick states live here and are handed to every offer item, so a redeem's answer
 * appears above the offers and its tick change starts the reload that calls invalidateMe.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import org.json.JSONObject

/**
 * The coin wallet: the balance, the offers to redeem with coins and the transactions. A redeem
 * loads it again and asks the app root to reload me (whose coins the menu shows) via [invalidateMe].
 */
@Composable
internal fun WalletScreen(invalidateMe: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Hoisted here and passed to the offer items, which write the redeem result into them.
    val message = remember { mutableStateOf<String?>(null) }
    val tick = remember { mutableIntStateOf(0) }
    // Null until the first successful load; a later failure keeps the old value but the failure
    // branch hides it.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Runs once on entry with tick 0 and retry 0, and again on every change of either.
    LaunchedEffect(tick.intValue, retry) {
        val r = Api.get("wallet")
        // The data is not cleared here, and failure is only reset by a later success.
        if (!r.ok) { failure = error(r); return@LaunchedEffect }
        failure = null
        data = r.json?.optJSONObject("data")
        // tick only grows, so once a redeem has gone through every later reload, a retry included,
        // also calls invalidateMe; for example after one redeem tick is 1 and a retry still
        // refreshes me.
        if (tick.intValue > 0) invalidateMe()
    }
    // A local copy lets the null check below smart-cast, which the delegated var does not allow.
    val d = data
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Returning from the builder leaves the error box as the only item.
        if (failure != null) { item { ErrorBox(failure!!) { retry++ } }; return@LazyColumn }
        if (d == null) { item { Loading() }; return@LazyColumn }
        val offers = objects(d.optJSONArray("offers"))
        val transactions = objects(d.optJSONArray("transactions"))
        item {
            Column(
                Modifier.fillMaxWidth()
                    .background(Brush.linearGradient(listOf(Palette.gold, Palette.rope)), RoundedCornerShape(22.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("موجودی", color = Color.White, fontSize = 13.sp)
                // A missing coins field reads as 0 through optInt before grouping.
                Text("🪙 " + faGrouped(d.optInt("coins")) + " کوین", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
        }
        // The last message stays until another redeem replaces it; a reload does not clear it.
        message.value?.let { m ->
            item { Text(m, Modifier.fillMaxWidth(), color = Palette.inkSoft, fontSize = 13.sp, textAlign = TextAlign.Center) }
        }
        item { WalletHeading("پیشنهادها") }
        if (offers.isEmpty()) item { EmptyState("🎁", "فعلاً پیشنهادی نیست.") }
        // Keys are prefixed per section so equal ids in both lists do not collide in the one
        // LazyColumn: offer 3 and transaction 3 become "offer3" and "transaction3".
        items(
            offers.size,
            key = WalletItemKey({ "offer" + (it as JSONObject).optInt("id") }, offers),
            contentType = WalletItemContentType(WalletNoContentType, offers),
        ) { index -> WalletOfferItemContent(offers, d, scope, message, tick, index) }
        // The transactions section follows the offers and has its own empty state.
        item { WalletHeading("تراکنش‌ها") }
        if (transactions.isEmpty()) item { EmptyState("🧾", "هنوز تراکنشی نداری.") }
        items(
            transactions.size,
            key = WalletItemKey({ "transaction" + (it as JSONObject).optInt("id") }, transactions),
            contentType = WalletItemContentType(WalletNoContentType, transactions),
        ) { index -> WalletItemContent(transactions, index) }
    }
}

/**
 * The top padding separates each section heading from the items above it.
 */
@Composable
private fun WalletHeading(text: String) {
    Text(text, Modifier.padding(top = 10.dp), color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
}
