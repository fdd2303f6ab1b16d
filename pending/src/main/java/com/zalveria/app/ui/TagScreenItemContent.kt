package com.zalveria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Status item for the tag list: a spinner, an error with retry, or an empty notice.
 */
private class TagScreenItemContent(
    private val scope: CoroutineScope,
    private val name: String,
    private val posts: SnapshotStateList<FeedPost>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val count: MutableState<Int?>,
    private val page: MutableState<Int>,
    private val last: MutableState<Int>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
            // Loading wins over an error, and the empty notice shows only when neither is set.
            when {
                loading.value -> Loading()
                // Retry reloads the tag's posts from the first page.
                error.value != null -> ErrorBox(error.value!!) { scope.launch { tagScreenLoad(name, posts, loading, error, count, page, last, 1) } }
                else -> EmptyState("#", "هنوز پستی با این هشتگ نیست. اولین نفر باش!")
            }
    }
}
