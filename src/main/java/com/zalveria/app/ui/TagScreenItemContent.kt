/*
 * Renders the hashtag screen's status item and the rows of its post grid. TagScreenItemContent
 * chooses between a loading indicator, an error box whose retry launches tagScreenLoad on the
 * given coroutine scope, and an empty-state message. The state holders it receives are passed
 * unchanged into that load call, so the screen shares them with the loader. TagScreenRow lays out
 * square tiles, and each tile opens the post's screen through TagScreenPostOpenAction when tapped.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TagScreenItemContent(
    scope: CoroutineScope,
    name: String,
    posts: SnapshotStateList<FeedPost>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    count: MutableState<Int?>,
    page: MutableState<Int>,
    last: MutableState<Int>,
) {
            // Branches are checked in order, so a running load hides any error, and the empty
            // state shows only when nothing is loading and no error is set.
            when {
                loading.value -> Loading()
                // Retry reloads the tag's posts from the first page.
                error.value != null -> ErrorBox(error.value!!) { scope.launch { tagScreenLoad(name, posts, loading, error, count, page, last, 1) } }
                else -> EmptyState("#", "هنوز پستی با این هشتگ نیست. اولین نفر باش!")
            }
}

// One row of the tag grid: up to three square tiles.
@Composable
internal fun LazyItemScope.TagScreenRow(rowItems: List<FeedPost>, nav: Nav) {
    // Each tile takes equal weight, so the three columns split the width left after the 4.dp gaps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        rowItems.forEach { post ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        Brush.linearGradient(listOf(Palette.pool, Palette.poolDark)),
                    )
                    .clickable(onClick = TagScreenPostOpenAction(nav, post)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the first image of a post is shown, cropped to fill the square tile.
                if (post.images.isNotEmpty()) {
                    AsyncImage(
                        model = post.images[0],
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Text-only posts show their body in white, cut to five lines with an ellipsis
                    // so it fits the tile.
                    Text(
                        post.body,
                        color = Color.White,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 5,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
        }
        // Empty cells keep a short last row aligned to three columns.
        repeat(3 - rowItems.size) {
            // With three or more posts the repeat count is zero or less and nothing is added; a
            // row of two posts gets one filler.
            Box(Modifier.weight(1f))
        }
    }
}
