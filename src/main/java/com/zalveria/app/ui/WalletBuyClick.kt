package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Redeems the offer [offer] with the wallet's coins; the server's answer (or its refusal) goes to
 * [message], and a redeem that went through moves [tick] so the wallet loads again.
 */
internal class WalletBuyClick(
    private val scope: CoroutineScope,
    private val offer: JSONObject,
    private val message: MutableState<String?>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val r = Api.post("wallet/offers/${offer.optInt("id")}/redeem")
            message.value = if (r.ok) r.json?.optString("message") else error(r)
            if (r.ok) tick.intValue++
        }
    }
}
