/*
 * Renders one row of the explore grid from a block of posts, and at the last block starts loading
 * the next page. The post at index 2 becomes a tall tile, and the rest go to ExploreSmall, which
 * gets twice the tall tile's weight. The shared page, grid, tags, loading and hasMore states are
 * only passed on to loadMoreExplore here.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ExploreRowBlock(
    private val blocks: List<List<FeedPost>>,
    private val nav: Nav,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val grid: SnapshotStateList<FeedPost>,
    private val tags: SnapshotStateList<JSONObject>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.RowBlock(bi: Int) {
        val block = blocks[bi]
        // Even blocks put the tall tile at the row's end and odd blocks at its start, so rows alternate.
        val flip = bi % 2 == 0
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A block of two or fewer posts has no tall post, so its row shows only small tiles.
            val tall = block.getOrNull(2)
            // The other posts keep their order; for example, five posts give indexes 0, 1, 3 and
            // 4.
            val smalls = block.filterIndexed { j, _ -> j != 2 }
            if (tall == null) {
                ExploreSmall(smalls, Modifier.fillMaxWidth(), nav)
            } else if (flip) {
                ExploreSmall(smalls, Modifier.weight(2f), nav)
                // An aspect ratio of 0.5 makes the tile twice as tall as it is wide.
                ExploreTile(
                    tall,
                    Modifier
                        .weight(1f)
                        .aspectRatio(0.5f),
                    nav,
                    true,
                )
            } else {
                ExploreTile(
                    tall,
                    Modifier
                        .weight(1f)
                        .aspectRatio(0.5f),
                    nav,
                    true,
                )
                ExploreSmall(smalls, Modifier.weight(2f), nav)
            }
        }
        // Auto-подгрузка следующей страницы у дна ленты.
        if (bi == blocks.lastIndex && hasMore.value) {
            // The effect is keyed on page.value, so it restarts only when the page number changes,
            // and it is cancelled once this block stops being last or hasMore turns false.
            LaunchedEffect(page.value) { loadMoreExplore(page, grid, tags, loading, hasMore) }
        }
    }
}
