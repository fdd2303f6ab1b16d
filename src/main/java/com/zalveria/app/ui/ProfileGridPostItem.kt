/*
 * Renders one square tile of the profile grid for the post at a given index and pushes that post's
 * detail screen when tapped. The caller passes the full list and an index, and the tile reads the
 * post itself. Which visual branch runs depends only on the size of the post's image list.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Profile grid tile: the first image (with a "❐" hint when there are several),
 * or the post body on a gradient of the post's tile color.
 */
@Composable
fun LazyGridItemScope.ProfileGridPostItem(
    items: List<FeedPost>,
    nav: Nav,
    index: Int,
) {
            // index must lie within items, because the grid's index is used without a bounds
            // check.
            val p = items[index]
            // aspectRatio(1f) makes each tile a square, which the cropped image and the gradient
            // both fill; the click action holds nav and this post and pushes Screen.Post with the
            // post's id.
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable(onClick = PostTileClickAction(nav, p)),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no images, the colour is TILE_COLORS[p.id % TILE_COLORS.size]; for example,
                // id 7 with 5 colours picks index 2, so a post always gets the same colour.
                if (p.images.isNotEmpty()) {
                    // Only the first image is loaded. Crop fills the square without bars, and the
                    // Palette.line background shows until the image is drawn.
                    AsyncImage(
                        p.images[0],
                        null,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Palette.line),
                        contentScale = ContentScale.Crop,
                    )
                    // The marker is declared after the image, so it is drawn on top of it.
                    if (p.images.size > 1) {
                        // The marker is white with no shadow, so it relies on the image behind it
                        // for contrast.
                        Text(
                            "❐",
                            color = Color.White,
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp),
                        )
                    }
                } else Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    TILE_COLORS[p.id % TILE_COLORS.size],
                                    TILE_COLORS[p.id % TILE_COLORS.size].copy(alpha = 0.75f),
                                ),
                            ),
                        )
                        .padding(8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Long bodies are cut at five lines with an ellipsis so the text stays inside
                    // the square tile.
                    Text(
                        p.body,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 5,
                    )
                }
            }
        
}
