package com.zalveria.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalveria.app.data.Api

/**
 * A tag's page (Screen.Tag): the header with the post count, the posts in rows of three, and at the
 * end the next page's loader or the loading, error or empty state.
 */
@Composable
internal fun TagScreen(name: String, nav: Nav) {
    val scope = rememberCoroutineScope()
    val posts = remember(name) { mutableStateListOf<FeedPost>() }
    val loading = remember(name) { mutableStateOf(true) }
    val error = remember(name) { mutableStateOf<String?>(null) }
    val count = remember(name) { mutableStateOf<Int?>(null) }
    val page = remember(name) { mutableStateOf(0) }
    val last = remember(name) { mutableStateOf(1) }
    LaunchedEffect(name) { tagScreenLoad(name, posts, loading, error, count, page, last, 1) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item { TagScreenItem(name, count) }
        items(posts.chunked(3)) { TagScreenRow(it, nav) }
        if (posts.isEmpty() || error.value != null) {
            item { TagScreenItemContent(scope, name, posts, loading, error, count, page, last) }
        } else if (page.value < last.value) {
            item { TagScreenLoadingItem(name, loading, error, page, last, count, posts) }
        }
    }
}

/**
 * Loads page [n] of the tag's posts (GET tags/{name}?page=N); the first page replaces the posts, a
 * later one is added to them. Sets the count (meta.total), the page and the last page, or the error.
 */
internal suspend fun loadTagPage(
    name: String,
    posts: SnapshotStateList<FeedPost>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    count: MutableState<Int?>,
    page: MutableState<Int>,
    last: MutableState<Int>,
    n: Int,
) {
    loading.value = true
    error.value = null
    val r = try { Api.get("tags/" + Uri.encode(name) + "?page=$n") } finally { loading.value = false }
    if (!r.ok) { error.value = error(r); return }
    val d = r.json
    if (n == 1) posts.clear()
    posts.addAll(objects(d?.optJSONArray("data")).map { parsePost(it) })
    val meta = d?.optJSONObject("meta")
    count.value = meta?.optInt("total") ?: posts.size
    last.value = meta?.optInt("last_page") ?: n
    page.value = n
}
