/*
 * Draws one row of a three-column grid inside a lazy list. Each post becomes a square, rounded
 * tile on a gradient, showing its first image cropped to fill or else up to five lines of its
 * body. Tapping a tile opens the post through OpenPostAction.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun LazyItemScope.SavedPostRow(
    items: List<List<FeedPost>>,
    index: Int,
    nav: Nav,
) {
    // items holds posts already grouped into rows, and index must be in range or this lookup
    // throws.
    val row = items[index]
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (p in row) {
            // The equal weight plus aspectRatio(1f) makes every tile a square a third of the row
            // wide; clip comes before background so the gradient follows the rounded corners.
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        Brush.linearGradient(listOf(Palette.pool, Palette.poolDark)),
                    )
                    .clickable(onClick = OpenPostAction(nav, p)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only images[0] is drawn; a post with no images shows its text instead.
                if (p.images.isNotEmpty()) {
                    AsyncImage(
                        model = p.images[0],
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        p.body, color = Color.White,
                        fontSize = 11.sp, modifier = Modifier.padding(8.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 5,
                    )
                }
            }
        }
        // Fill short rows with empty cells so every cell keeps a third of the width.
        repeat(3 - row.size) {
            // For a row of two posts, 3 - 2 = 1 blank cell is added.
            Box(Modifier.weight(1f))
        }
    }
}
