package com.zalveria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal val STREAK = listOf(1, 1, 0, 1, 2, 0, 1, 1, 1, 1, 0, 1, 1, 3, 1, 0, 1, 1, 1, 2, 1, 1, 1, 0, 0, 0, 0, 0)

// Maps Persian and Arabic-Indic digits to ASCII digits.
fun latinDigits(text: String): String = text.map { char ->
    when (char) {
        in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
        in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0')
        else -> char
    }
}.joinToString("")

@Composable
internal fun Hero(compact: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(if (compact) 44.dp else 58.dp)) {
            drawCircle(Palette.Pool)
        }
        Text(
            "\u06a9\u0627\u0644\u0631\u06cc\u062a\u0648",
            modifier = Modifier.padding(top = 14.dp),
            color = Color.White,
            fontSize = if (compact) 30.sp else 40.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            "\u0647\u0631 \u0631\u0648\u0632 \u06cc\u06a9 \u062e\u0627\u0646\u0647 \u067e\u0631 \u06a9\u0646\u061b \u0632\u0646\u062c\u06cc\u0631\u0647\u200c\u0627\u062a \u0631\u0627 \u0646\u0634\u06a9\u0646.",
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFFC2EEF1),
            fontSize = 14.sp,
        )
        if (!compact) {
            // mini bar sparkline (streak)
            Canvas(Modifier.padding(top = 28.dp).size(224.dp, 125.dp)) {
                // With 28 entries on a 224dp canvas, each slot is 8dp wide. Bars take 60% of it,
                // so 4.8dp, leaving a 3.2dp gap.
                val step = size.width / STREAK.size
                // The tallest value fills the full height. With a peak of 3, a value of 1 draws a
                // bar one third as tall, and 0 draws nothing. STREAK must be non-empty, or max()
                // throws.
                val peak = STREAK.max().toFloat()
                STREAK.forEachIndexed { i, v ->
                    val h = size.height * v / peak
                    drawRect(Palette.Pool, topLeft = Offset(i * step, size.height - h), size = Size(step * 0.6f, h))
                }
            }
        }
    }
}

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    center: Boolean = false,
    enabled: Boolean = true,
) {
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().height(58.dp),
        enabled = enabled,
        textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = if (center) TextAlign.Center else TextAlign.Start, letterSpacing = if (center) 6.sp else 0.sp),
        placeholder = { Text(placeholder, modifier = if (center) Modifier.fillMaxWidth() else Modifier, color = Palette.InkMute, textAlign = if (center) TextAlign.Center else TextAlign.Start) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Palette.Chalk, unfocusedContainerColor = Palette.Chalk, disabledContainerColor = Palette.Chalk,
            cursorColor = Palette.Pool,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent,
        ),
    )
}

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) = AppTheme {
    val scope = rememberCoroutineScope()
    var mode by remember { mutableIntStateOf(0) } // 0 = phone and code, 1 = login and password

    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var wait by remember { mutableIntStateOf(0) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Each decrement changes the key and restarts this effect, so the countdown still drops by one
    // per second and stops at 0, which re-enables the resend button.
    LaunchedEffect(wait) { while (wait > 0) { delay(1000); wait-- } }

    val canSubmit = !busy && when {
        mode == 1 -> login.isNotBlank() && password.isNotBlank()
        // Length is counted after digit mapping but includes any non-digit characters typed.
        !codeSent -> latinDigits(phone).length >= 10
        else -> latinDigits(code).length >= 4
    }

    // Takes the first key of the "errors" object, in JSONObject iteration order, and the first
    // message in its array. Falls back to r.message() when there is no JSON, no errors, or the
    // message is blank.
    fun firstError(r: Api.Result): String? {
        val errorsObj = r.json?.optJSONObject("errors")
        val key = errorsObj?.keys()?.asSequence()?.firstOrNull()
        val msg = key?.let { errorsObj.optJSONArray(it)?.optString(0) }
        return if (!msg.isNullOrBlank()) msg else r.message()
    }

    // busy is cleared first so the fields re-enable on both outcomes. A response that is ok but
    // has no token counts as a failure.
    fun finish(r: Api.Result) {
        busy = false
        val token = r.json?.optString("token").orEmpty()
        if (r.ok && token.isNotEmpty()) { Session.save(token); onLoggedIn() }
        else error = firstError(r)
    }

    fun sendCode() {
        error = null; busy = true
        scope.launch {
            val r = Api.post("auth/otp/send", JSONObject().put("phone", latinDigits(phone)))
            busy = false
            // The resend countdown comes from the server and defaults to 60 seconds when the field
            // or body is missing. The code field is cleared so an old code is not resubmitted.
            if (r.ok) { codeSent = true; code = ""; wait = r.json?.optInt("resend_after_seconds", 60) ?: 60 }
            else error = firstError(r)
        }
    }

    fun submit() {
        if (mode == 1) {
            error = null; busy = true
            scope.launch {
                // The login is trimmed, but the password is sent exactly as typed.
                val r = Api.post("auth/login", JSONObject().put("login", login.trim()).put("password", password).put("device_name", "android"))
                finish(r)
            }
        } else if (!codeSent) {
            sendCode()
        } else {
            error = null; busy = true
            scope.launch {
                val r = Api.post("auth/otp/verify", JSONObject().put("phone", latinDigits(phone)).put("code", latinDigits(code)).put("device_name", "android"))
                finish(r)
            }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF0F6F79), Color(0xFF0D4249)), center = Offset(900f, 0f), radius = 1800f))) {
        // Screens shorter than 640dp get a smaller hero without the sparkline.
        val compact = maxHeight < 640.dp
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Hero(compact)
            Spacer(Modifier.height(24.dp))
            if (mode == 1) {
                Field(login, { login = it }, "نام کاربری", enabled = !busy)
                Spacer(Modifier.height(12.dp))
                Field(password, { password = it }, "رمز عبور", KeyboardType.Password, secret = true, enabled = !busy)
            } else if (!codeSent) {
                Field(phone, { phone = it }, "شماره موبایل", KeyboardType.Phone, enabled = !busy)
            } else {
                Field(code, { code = it }, "کد تأیید", KeyboardType.Number, center = true, enabled = !busy)
                // Resending is blocked while the countdown runs or a request is in flight.
                TextButton(onClick = { sendCode() }, enabled = wait == 0 && !busy) {
                    Text(if (wait > 0) "ارسال دوباره کد ($wait)" else "ارسال دوباره کد", color = Color.White)
                }
            }
            error?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = Color(0xFFFF8A80)) }
            Button(onClick = { submit() }, enabled = canSubmit, modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp)) {
                Text(if (mode != 1 && !codeSent) "ارسال کد" else "ورود")
            }
            // Flips mode between 0 and 1. Typed values and codeSent are kept across switches, and
            // only the error is cleared.
            TextButton(onClick = { mode = 1 - mode; error = null }) {
                Text(if (mode == 1) "ورود با کد پیامکی" else "ورود با رمز عبور", color = Color.White)
            }
        }
    }
}
