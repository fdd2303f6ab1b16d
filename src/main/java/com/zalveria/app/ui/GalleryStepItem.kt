/*
 * Draws one square gallery grid cell for the uri at a given index, with the image cropped to fill
 * it. Whether the uri is selected comes from matching it against shots. In single mode a selected
 * image is dimmed; in multi mode a round badge shows its 1-based place in shots.
 */
package com.zalveria.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Gallery tile: a tap hands its uri to onToggle. */
internal class GalleryStepItem(
    private val items: List<Uri>,
    private val shots: List<Shot>,
    private val onToggle: (Uri) -> Unit,
    private val multi: Boolean,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(idx: Int) {
        val uri = items[idx]
        // This is -1 when the uri is not in shots; if a uri appears more than once, the first
        // match wins.
        val selIdx = shots.indexOfFirst { it.uri == uri }
        // The whole tile takes the tap and only passes the uri on; selection state is not changed
        // here.
        Box(Modifier.aspectRatio(1f).clickable { onToggle(uri) }) {
            // Alpha 0.55 marks a selection only in single mode, because multi mode shows the badge
            // instead.
            AsyncImage(
                model = uri, contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer(alpha = if (selIdx >= 0 && !multi) 0.55f else 1f),
                contentScale = ContentScale.Crop
            )
            if (multi) {
                // A uri at shots index 2 gets the label fa(3); an unselected badge is translucent
                // white with no number.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp)
                        .clip(CircleShape).background(if (selIdx >= 0) IgBlue else Color(0x33FFFFFF))
                        .border(1.5.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) { if (selIdx >= 0) Text(fa(selIdx + 1), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black) }
            }
        }
    }
}
