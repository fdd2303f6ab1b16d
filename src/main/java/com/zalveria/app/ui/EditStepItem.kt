/*
 * Draws one tappable entry in a strip of filters for a single shot. A tap writes a copy of the
 * shot with this entry's filter index back into the shared shots list at position i. The highlight
 * compares the shot's stored filter with this entry's index.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Filter strip item: the filter name over a thumbnail of the shot; a blue ring marks the active filter.
@Composable
internal fun LazyItemScope.EditStepItem(
    shots: MutableList<Shot>,
    i: Int,
    s: Shot,
    filter: Int,
    filters: List<Pair<String, List<Any>?>>,
) {
    // filter must be a valid index into filters; ops may be null and is passed on to colorFilterOf as is.
    val (name, ops) = filters[filter]
    // This entry is active when the shot already carries its index. For example, with s.filter 2,
    // the entry for filter 2 is highlighted and the entry for filter 3 stays muted.
    val on = s.filter == filter
    Column(
        modifier = Modifier
            .width(86.dp)
            .clickable {
                // Puts a new Shot at position i instead of changing s; i must be a valid index
                // into shots.
                shots[i] = s.copy(filter = filter)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The label colour follows the same active test as the ring.
        Text(
            name,
            color = if (on) Palette.ink else Palette.inkMute,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        // Crop fills the 86 dp square whatever the photo's ratio. Clip comes before border so the
        // corners are rounded, and the ring uses the same 4 dp shape to match them.
        AsyncImage(
            model = s.uri, contentDescription = name,
            modifier = Modifier
                .size(86.dp)
                .clip(RoundedCornerShape(4.dp))
                .then(
                    if (on) Modifier.border(2.dp, IgBlue, RoundedCornerShape(4.dp))
                    else Modifier
                ),
            contentScale = ContentScale.Crop, colorFilter = colorFilterOf(ops)
        )
    }
}
