/*
 * Renders one row of a grid-style menu inside a lazy list. The list at the given index becomes a
 * row of equal-width, rounded white cells, each showing an icon string above a bold centred label.
 * Tapping a cell runs a MenuScreenPushAction built from the shared nav and that cell's screen.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MenuRowContent(
    private val items: List<List<Triple<String, String, Screen>>>,
    private val nav: Nav
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the caller must pass indices
        // within items.
        val row = items[index]

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {

            row.forEach { (icon, label, screen) ->
                val onClick = remember(nav, screen) { MenuScreenPushAction(nav, screen) }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(Color.White, RoundedCornerShape(18.dp))
                        .clickable(onClick = onClick)
                        .padding(horizontal = 6.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {

                    Text(icon, fontSize = 26.sp)

                    Text(
                        label,
                        color = Palette.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }

            // Pad short rows with empty cells so every row keeps three equal columns
            repeat(3 - row.size) {
                // A negative count repeats nothing, so a row with more than three items simply
                // shares the width among all of them.
                Box(modifier = Modifier.weight(1f))
            }
        }
    }
}
