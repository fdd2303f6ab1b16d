/*
 * Draws a header for a lazy grid cell: a title that takes the spare width, then two pill-shaped
 * text buttons. The composable holds no state, and each tap only calls onTextOnly or onSystem, so
 * the caller decides what follows.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Header row with a title and two small pills: text only, or the full system picker. */
@Composable
internal fun LazyGridItemScope.GalleryStepOptions(
    onTextOnly: () -> Unit,
    onSystem: () -> Unit,
) {
    /**
     * The scope is not read; the row lays itself out the same in every grid cell.
     */
    run {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title whatever width is left after the pills, which pushes both
            // pills to the end of the row.
            Text(
                "اخیر",
                color = Palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f)
            )
            // RoundedCornerShape(50) means 50 percent corners, which makes a full pill. Clipping
            // before clickable keeps the ripple inside that shape.
            Text(
                "فقط متن",
                color = Palette.inkSoft,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(onClick = onTextOnly)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
            // The leading 6 dp padding sits outside the clip and click area, so it only spaces
            // this pill from the first one.
            Text(
                "همه عکس‌ها",
                color = Palette.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Palette.chalk)
                    .clickable(onClick = onSystem)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
