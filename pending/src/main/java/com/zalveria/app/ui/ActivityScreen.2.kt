package com.zalveria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Draws a small muted label above a bold value.
@Composable
private fun LogStat(label: String, value: String) {
    // Column stacks children top to bottom, so the label must be emitted before the value.
    Column {
        Text(label, color = Palette.InkMute, fontSize = 11.sp)
        Text(value, color = Palette.Ink, fontSize = 14.sp, fontWeight = FontWeight.Black)
    }
}
