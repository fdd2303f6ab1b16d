/*
 * Builds the submit button's content. It shows a spinner while busy is true and a bold text label
 * otherwise. Because busy, mode and codeSent are read inside the composable lambda, Compose
 * recomposes it whenever any of them changes.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun submitButtonContent(
    busy: MutableState<Boolean>,
    mode: MutableIntState,
    codeSent: MutableState<Boolean>,
): @Composable (RowScope) -> Unit = { _ ->
        if (busy.value) {
            // The 22 dp spinner takes the label's place, so no text is shown while busy.
            CircularProgressIndicator(
                Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp,
            )
        } else {
            // Only mode 0 before a code is sent shows the "receive code" label. Any other mode, or
            // mode 0 after sending, shows "login".
            val label = if (mode.intValue == 0 &&
                !codeSent.value
            ) {
                "دریافت کد"
            } else {
                "ورود"
            }
            Text(
                label,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
        }
}
