/*
 * Posts a check-in for the selected date to a challenge, then reports the outcome through shared
 * Compose state. busy is set before the coroutine starts and cleared when the response arrives.
 * message then gets a result text, and tick grows only on success so observers can reload.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SaveCheckinAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val selected: String,
    private val slug: String,
    private val note: MutableState<String>,
    private val value: MutableState<String>,
    private val message: MutableState<String>,
    private val tick: MutableIntState
) : () -> Unit {

    override operator fun invoke() {
        busy.value = true
        scope.launch {
            val body =
                JSONObject().put("note", note.value).put("date", selected)
            // The value is sent only when it parses as a number above zero, so "", "0" and "abc"
            // are left out.
            value.value.toDoubleOrNull()?.takeIf { it > 0 }?.let { body.put("value", it) }
            val r = Api.post("challenges/$slug/checkin", body)
            busy.value = false
            message.value =
                if (r.ok) if (r.json?.optBoolean("completed_now") == true) "🎉 چالش را کامل کردی!" else "ثبت شد ✓"
                else error(r)
            if (r.ok) tick.intValue = tick.intValue + 1
        }
    }

}
