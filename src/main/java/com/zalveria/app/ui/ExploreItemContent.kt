/*
 * Renders one entry of a JSON result list as a row whose layout depends on the current tab value.
 * The class holds the items, navigation, tab state, result list and coroutine scope, and its
 * invoke extension is called once per index from inside a lazy list item. Each branch reads fields
 * straight from the JSONObject and wires clicks to navigation helpers. Only the people branch
 * passes the results list and scope on, to its follow control.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Item content of the Explore list: renders one result row according to the selected tab.
 */
internal class ExploreItemContent(
    private val items: List<JSONObject>,
    private val nav: Nav,
    private val tab: MutableState<String>,
    private val results: SnapshotStateList<JSONObject>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val p = items[index]
        Box(
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading tab.value during composition means a tab change recomposes every visible row
            // with the new layout.
            // Any tab value other than the four named ones, including an empty string, renders the
            // row as FoodRow.
            when (tab.value) {
                "people" -> {
                    Box(Modifier.background(Color.White, RoundedCornerShape(16.dp))) {
                        // The optString calls do not throw on missing keys; they fall back to a
                        // default.
                        UserRow(
                            p.optString("name"),
                            p.optString("username"),
                            p.optString("avatar"),
                            onImageClick = ExploreOpenProfile(nav, p),
                            trailing = { ExploreFollowItem(p, results, scope) },
                        )
                    }
                }
                "tags" -> {
                    // optInt falls back to 0 when posts_count is absent.
                    TagRow(p.optString("name"), p.optInt("posts_count"), ExploreOpenTag(nav, p))
                }
                "posts" -> {
                    // The post is parsed again on every recomposition of this branch, because the
                    // result is not remembered.
                    val post = parsePost(p)
                    PostCard(
                        post,
                        onDelete = {},
                        onClick = OpenPostAction(nav, post),
                        onClickShare = { shareAction(nav, post) },
                        onClickLike = remember(nav) { { item -> OpenPostAction(nav, item)() } },
                        onClickComment = remember(nav) { { item -> OpenPostAction(nav, item)() } },
                        imageBlend = "explore",
                    )
                }
                "challenges" -> {
                    // ChallengeRow receives the raw JSON object rather than a parsed model.
                    ChallengeRow(p, { challengeRowAction(nav, p) })
                }
                else -> {
                    FoodRow(p)
                }
            }
        }
    }
}
