package com.zalveria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Footer item that asks for the next page while it is composed.
 */
@Composable
internal fun LazyItemScope.TagScreenLoadingItem(
    name: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableState<Int>,
    last: MutableState<Int>,
    count: MutableState<Int?>,
    posts: SnapshotStateList<FeedPost>,
) {
                // Keyed on the page, so the effect reruns only after the page changes; a running
                // load skips it.
                // Loads the next page whenever this item is shown for a new page.
                LaunchedEffect(page.value) { if (!loading.value) tagScreenLoad(name, posts, loading, error, count, page, last, page.value + 1) }
                Loading()
}
