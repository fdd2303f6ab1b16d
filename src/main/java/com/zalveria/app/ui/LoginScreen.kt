/*
 * Builds the login screen in Compose and runs its network requests. LoginScreen keeps every input
 * and status flag as a remembered state holder, works out whether submitting is allowed, and hands
 * the holders to LoginScreenContent. LoginScreenActions posts to the API from the screen's
 * coroutine scope and writes results back into those same holders. The phone path takes two steps,
 * sendCode and then the verify branch of submit, and codeSent switches between them; the password
 * path is a single request. A response counts as a login only when it is ok and carries a
 * non-empty token, which is saved to Session before onLoggedIn runs.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds 28 entries, which fits four rows of seven cells.
 */
internal val STREAK = listOf(1, 1, 0, 1, 2, 0, 1, 1, 1, 1, 0, 1, 1, 3, 1, 0, 1, 1, 1, 2, 1, 1, 1, 0, 0, 0, 0, 0)

// Maps Persian and Arabic-Indic digits to ASCII digits.
fun latinDigits(text: String): String = text.map { char ->
    when (char) {
        in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
        in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0')
        else -> char
    }
}.joinToString("")

@JvmName("latinDigitsOf") fun String.latinDigits(): String = latinDigits(this)

/**
 * Passing compact = true shrinks the logo and the title and drops the streak canvas, leaving only
 * the two texts.
 */
@Composable
internal fun Hero(compact: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(if (compact) 44.dp else 58.dp), onDraw = heroLogoDrawer)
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
            // The streak's last four weeks, seven cells a row.
            Canvas(Modifier.padding(top = 28.dp).size(224.dp, 125.dp), onDraw = heroStreakDrawer)
        }
    }
}

/**
 * isCode centres the text and placeholder and spreads the letters 6sp apart, and isPassword masks
 * the input. The placeholder gets fillMaxWidth only in code mode, because centring needs the full
 * width to centre within.
 */
@Composable
internal fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    isCode: Boolean = false,
    enabled: Boolean = true,
) {
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().height(58.dp),
        enabled = enabled,
        textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = if (isCode) TextAlign.Center else TextAlign.Start, letterSpacing = if (isCode) 6.sp else 0.sp),
        placeholder = { Text(placeholder, modifier = if (isCode) Modifier.fillMaxWidth() else Modifier, color = Palette.inkMute, textAlign = if (isCode) TextAlign.Center else TextAlign.Start) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Palette.chalk, unfocusedContainerColor = Palette.chalk, disabledContainerColor = Palette.chalk,
            cursorColor = Palette.pool,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent,
        ),
    )
}

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) = AppTheme {
    val scope = rememberCoroutineScope()
    val mode = remember { mutableIntStateOf(0) } // 0 = phone and code, 1 = login and password

    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    // Seconds before another code may be requested, set from the send response.
    val wait = remember { mutableIntStateOf(0) }
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The effect is keyed on the value, so each change to wait cancels the running countdownTick
    // and starts a new one.
    LaunchedEffect(wait.intValue) { countdownTick(wait) }

    // While busy is set, every submit is blocked. latinDigits keeps the length, so these checks
    // count characters, not digits: "0912 345 67" has 11 characters and passes the phone check.
    val canSubmit = !busy.value && when {
        mode.intValue == 1 -> login.value.isNotBlank() && password.value.isNotBlank()
        !codeSent.value -> latinDigits(phone.value).length >= 10
        else -> latinDigits(code.value).length >= 4
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF0F6F79), Color(0xFF0D4249)), center = Offset(900f, 0f), radius = 1800f))) {
        // Holders are passed rather than values, so the content and the actions it triggers can
        // write state back.
        LoginScreenContent(canSubmit, mode, codeSent, phone, login, password, code, error, scope, busy, onLoggedIn, wait)
    }
}

/** The login's requests: the SMS code, its check, and the password login. */
internal object LoginScreenActions {
    /**
     * Takes the first string from the array under whichever key of "errors" keys() yields first.
     * For {"errors":{"phone":["X"]}} the result is "X". It falls back to r.message() when the
     * object, the key or the string is missing or blank.
     */
    fun firstError(r: Api.Result): String? {
        val errorsObj = r.json?.optJSONObject("errors")
        val key = errorsObj?.keys()?.asSequence()?.firstOrNull()
        val msg = key?.let { errorsObj.optJSONArray(it)?.optString(0) }
        return if (!msg.isNullOrBlank()) msg else r.message()
    }

    fun finish(r: Api.Result, busy: MutableState<Boolean>, error: MutableState<String?>, onLoggedIn: () -> Unit) {
        // busy is cleared before anything else, so the form is re-enabled on both success and
        // failure.
        busy.value = false
        val token = r.json?.optString("token").orEmpty()
        // An ok response without a token is reported through firstError, just like a failed
        // request.
        if (r.ok && token.isNotEmpty()) { Session.save(token); onLoggedIn() }
        else error.value = firstError(r)
    }

    fun sendCode(
        scope: CoroutineScope,
        error: MutableState<String?>,
        busy: MutableState<Boolean>,
        phone: MutableState<String>,
        codeSent: MutableState<Boolean>,
        code: MutableState<String>,
        wait: MutableIntState,
    ) {
        // busy is set before the coroutine starts, so canSubmit turns false at once and a second
        // tap cannot send twice.
        error.value = null; busy.value = true
        scope.launch {
            val r = Api.post("auth/otp/send", JSONObject().put("phone", latinDigits(phone.value)))
            busy.value = false
            // On success the old code is cleared. The wait defaults to 60 both when the key is
            // absent and when json is null. On failure codeSent keeps its value.
            if (r.ok) { codeSent.value = true; code.value = ""; wait.intValue = r.json?.optInt("resend_after_seconds", 60) ?: 60 }
            else error.value = firstError(r)
        }
    }

    fun submit(
        scope: CoroutineScope,
        mode: MutableIntState,
        error: MutableState<String?>,
        busy: MutableState<Boolean>,
        login: MutableState<String>,
        password: MutableState<String>,
        onLoggedIn: () -> Unit,
        codeSent: MutableState<Boolean>,
        phone: MutableState<String>,
        code: MutableState<String>,
        wait: MutableIntState,
    ) {
        // Mode 1 uses a password login. Otherwise, codeSent decides whether to request a code or
        // to verify one.
        if (mode.intValue == 1) {
            error.value = null; busy.value = true
            scope.launch {
                // The login is trimmed but the password is sent exactly as typed.
                val r = Api.post("auth/login", JSONObject().put("login", login.value.trim()).put("password", password.value).put("device_name", "android"))
                finish(r, busy, error, onLoggedIn)
            }
        } else if (!codeSent.value) {
            sendCode(scope, error, busy, phone, codeSent, code, wait)
        } else {
            error.value = null; busy.value = true
            scope.launch {
                // The phone is sent again with the code, so it must still match the number the
                // code was sent to.
                val r = Api.post("auth/otp/verify", JSONObject().put("phone", latinDigits(phone.value)).put("code", latinDigits(code.value)).put("device_name", "android"))
                finish(r, busy, error, onLoggedIn)
            }
        }
    }
}
