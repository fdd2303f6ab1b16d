/*
 * Centers caller-supplied content in a Box and shows a placeholder glyph behind it while the
 * shared value string is empty.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun CenteredValueBox(value: MutableState<String>, inner: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.Center) {
            // Drawn before inner(), so the content stacks on top of the placeholder.
            if (value.value.isEmpty()) Text("۰",
                color = Palette.line,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            inner()
        }
}
