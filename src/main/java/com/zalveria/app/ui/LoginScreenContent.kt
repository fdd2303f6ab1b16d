/*
 * Draws the sign-in screen as a hero area above a scrollable white sheet whose heading, input
 * fields and links depend on three caller-owned flags: modeState, where 1 means password sign-in
 * and other values mean SMS-code sign-in; codeSentState, which moves the code flow from phone
 * entry to code entry; and waitState, a count of seconds before a resend is offered. The function
 * reads these holders to choose what to show and passes them to factory functions such as
 * submitAction, sendCodeAction, resetCodeEntry and ToggleModeAction, which build the click and
 * change handlers. Whether submitting is allowed is decided outside, through canSubmit.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxWithConstraintsScope.LoginScreenContent(
  canSubmit: Boolean,
  modeState: MutableIntState,
  codeSentState: MutableState<Boolean>,
  phoneState: MutableState<String>,
  loginState: MutableState<String>,
  passwordState: MutableState<String>,
  codeState: MutableState<String>,
  errorState: MutableState<String?>,
  scope: CoroutineScope,
  busyState: MutableState<Boolean>,
  onLoggedIn: () -> Unit,
  waitState: MutableIntState,
) {
    // Below 640 dp of available height Hero gets its compact form; for example, a 600 dp box gives
    // compact = true and a 700 dp box gives false.
    val compact = maxHeight < 640.dp
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // With weight 1f the hero gets only the height left after the sheet is measured, so a tall
      // form shrinks the hero instead of being cut off.
      Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { Hero(compact) }

      // The background comes before verticalScroll, so the rounded white shape stays fixed while
      // content scrolls. The padding comes after it, so the padding scrolls along with the
      // content.
      Column(
        Modifier
          .fillMaxWidth()
          .background(Color.White, RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
          .verticalScroll(rememberScrollState())
          .padding(start = 22.dp, top = 26.dp, end = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Password mode is checked first, so a codeSentState left true from the code flow does not
        // change the heading while mode is 1.
        Text(
          when {
            modeState.intValue == 1 -> "ورود با رمز عبور"
            codeSentState.value -> "کد تأیید را وارد کن"
            else -> "ورود یا ثبت‌نام"
          },
          color = Palette.ink,
          fontSize = 22.sp,
          fontWeight = FontWeight.Black,
        )
        Text(
          when {
            modeState.intValue == 1 -> "نام کاربری، ایمیل یا موبایل و رمز عبورت را وارد کن."
            // The subtitle echoes the typed number after passing it through latinDigits and then
            // fa.
            codeSentState.value -> "کد پیامکی‌شده به ${phoneState.value.latinDigits().fa()} را بنویس."
            else -> "شماره موبایلت را وارد کن؛ یک کد پیامکی برایت می‌فرستیم."
          },
          color = Palette.inkSoft,
          fontSize = 14.sp,
          lineHeight = 22.sp,
        )

        // Exactly one input group shows: login and password fields in mode 1; otherwise the phone
        // field until a code is sent, then the code field.
        if (modeState.intValue == 1) {
          Field(
            loginState.value,
            loginChangeHandler(loginState),
            "نام کاربری، ایمیل یا موبایل",
          )
          Field(
            passwordState.value,
            passwordChangeHandler(passwordState),
            "رمز عبور",
            KeyboardType.Password,
            isPassword = true,
          )
        } else if (!codeSentState.value) {
        // Each field's change handler is built from its own state holder, so any input rules
        // belong to phoneFilterHandler and codeFilterHandler, not to this layout.
        Field(
          phoneState.value,
          phoneFilterHandler(phoneState),
          "۰۹۱۲ ۳۴۵ ۶۷۸۹",
          KeyboardType.Phone,
        )
      } else {
        Field(
          codeState.value,
          codeFilterHandler(codeState),
          "• • • • •",
          KeyboardType.Number,
          isCode = true,
        )
      }

      // A null error adds no line, so the 14 dp spacing between the field and the button closes
      // up.
      errorState.value?.let { msg ->
        Text(msg, color = Palette.rope, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      }

      // submitAction(...) builds the click handler again on every recomposition, using the current state
      // holders. canSubmit alone decides whether it can be tapped.
      Button(
        onClick = submitAction(
            scope,
            modeState,
            errorState,
            busyState,
            loginState,
            passwordState,
            onLoggedIn,
            codeSentState,
            phoneState,
            codeState,
            waitState,
          ),
        enabled = canSubmit,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = Palette.pool,
          disabledContainerColor = Color(0xFFB7D9DC),
          disabledContentColor = Color.White,
        ),
          content = submitButtonContent(busyState, modeState, codeSentState),
      )

      // The change-number and resend links apply only after a code has been sent in mode 0. In
      // every other state the mode toggle shows instead, so the toggle cannot be reached during
      // code entry.
      if (modeState.intValue == 0 && codeSentState.value) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
          Text(
            "تغییر شماره",
            color = Palette.pool,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable(onClick = resetCodeEntry(codeSentState, codeState, errorState))
              .padding(vertical = 6.dp),
          )
          // While waitState is above zero, resend is plain text showing the countdown and cannot
          // be tapped. At 0 it becomes a clickable link.
          if (waitState.intValue > 0) {
            Text(
              "ارسال دوباره تا ${waitState.intValue.fa()} ثانیه",
              color = Palette.inkMute,
              fontSize = 13.sp,
              modifier = Modifier.padding(vertical = 6.dp),
            )
          } else {
            // The resend link passes sendCodeAction the same holders, including busyState, which
            // submitButtonContent also reads, and waitState, which drives the countdown above.
            Text(
              "ارسال دوباره کد",
              color = Palette.pool,
              fontSize = 14.sp,
              fontWeight = FontWeight.Bold,
              modifier = Modifier.clickable(
                onClick = sendCodeAction(
                  scope,
                  errorState,
                  busyState,
                  phoneState,
                  codeSentState,
                  codeState,
                  waitState,
                ),
              ).padding(vertical = 6.dp),
            )
          }
        }
      } else {
        // The label names the other mode: mode 0 offers password sign-in, and any other value
        // offers SMS-code sign-in.
        Text(
          if (modeState.intValue == 0) "ورود با رمز عبور" else "ورود با کد پیامکی",
          color = Palette.pool,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
          modifier = Modifier.fillMaxWidth()
            .clickable(onClick = ToggleModeAction(modeState, errorState, codeSentState, codeState))
            .padding(vertical = 8.dp),
        )
      }

      // The 2 dp spacer adds to the 14 dp spacedBy gap, setting the terms note slightly further
      // from the link above it.
      Spacer(Modifier.height(2.dp))
      Text(
        "با ورود، قوانین و حریم خصوصی اپ‌نمونه را می‌پذیری.",
        color = Palette.inkMute,
        fontSize = 11.5.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
      )
      }
    }
}
