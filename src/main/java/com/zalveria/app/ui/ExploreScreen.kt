package com.zalveria.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalveria.app.BuildConfig
import com.zalveria.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Explore tab: the search field; with an empty query the tag chips and the tile grid (blocks of
 * five posts, the next page loading at the end), else the result tabs and their rows.
 */
@Composable
internal fun ExploreScreen(nav: Nav) {
    shareContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf("people") }
    val results = remember { mutableStateListOf<JSONObject>() }
    val searching = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableStateOf(0) }
    val grid = remember { mutableStateListOf<FeedPost>() }
    val tags = remember { mutableStateListOf<JSONObject>() }
    val page = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { if (page.value == 0) loadMoreExplore(page, grid, tags, loading, hasMore) }
    LaunchedEffect(query.value, tab.value, retry.value) {
        results.clear()
        searchError.value = null
        val q = query.value.trim()
        if (q.isEmpty()) return@LaunchedEffect
        // Typing settles before the search goes out; a newer key cancels this one.
        delay(300)
        searching.value = true
        try {
            val r = Api.get("search?type=${tab.value}&q=" + Uri.encode(q))
            if (r.ok) results.addAll(objects(r.json?.optJSONArray("data"))) else searchError.value = error(r)
        } finally {
            searching.value = false
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item { ExploreSearchItem(query) }
        if (query.value.isBlank()) {
            if (tags.isNotEmpty()) item { ExploreTagChips(tags, nav) }
            val blocks = grid.chunked(5)
            val rowBlock = ExploreRowBlock(blocks, nav, hasMore, page, grid, tags, loading)
            items(blocks.size, contentType = ExploreNullContentType) { bi -> with(rowBlock) { RowBlock(bi) } }
            if (loading.value) item { Loading() }
        } else {
            item { ExploreTabsItem(tab) }
            val content = ExploreItemContent(results, nav, tab, results, scope)
            items(results.size, contentType = ExploreNullContentType) { i -> with(content) { invoke(i) } }
            val failed = searchError.value
            when {
                searching.value -> item { Loading() }
                failed != null -> item { ErrorBox(failed) { retry.value++ } }
                results.isEmpty() -> item { EmptyState("🔍", "نتیجه‌ای پیدا نشد.") }
            }
        }
    }
}

/** The query field's onValueChange: every edit goes into [query]. */
internal class ExploreSearchTextChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { query.value = value }
}

/** The clear icon's click: empties [query], which brings back the grid. */
internal class ExploreSearchClear(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() { query.value = "" }
}

/** The query field's decorationBox: a hint while [query] is empty, under the field itself. */
internal fun ExploreSearchDecoration(query: MutableState<String>): @Composable (@Composable () -> Unit) -> Unit = { field ->
    Box(contentAlignment = Alignment.CenterStart) {
        if (query.value.isEmpty()) Text("جستجوی افراد، هشتگ‌ها، پست‌ها…", color = Palette.inkMute, fontSize = 15.sp)
        field()
    }
}

/**
 * Loads the grid's next page (GET explore?page=N): appends its posts to [grid], takes the tag chips
 * from the first page, and moves [page] and [hasMore] on.
 */
internal suspend fun loadMoreExplore(
    page: MutableState<Int>,
    grid: SnapshotStateList<FeedPost>,
    tags: SnapshotStateList<JSONObject>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
) {
    if (loading.value) return
    val next = page.value + 1
    loading.value = true
    val r = try { Api.get("explore?page=$next") } finally { loading.value = false }
    if (!r.ok) return
    val d = r.json
    grid.addAll(objects(d?.optJSONArray("data")).map { parsePost(it) })
    if (next == 1) { tags.clear(); tags.addAll(objects(d?.optJSONArray("tags"))) }
    val meta = d?.optJSONObject("meta")
    hasMore.value = next < (meta?.optInt("last_page") ?: next)
    page.value = next
}

/** The small tiles of a block, two squares a row. */
@Composable
internal fun ExploreSmall(posts: List<FeedPost>, modifier: Modifier, nav: Nav) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        posts.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                pair.forEach { ExploreTile(it, Modifier.weight(1f).aspectRatio(1f), nav, false) }
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

/** One tile of the grid: the post's first picture, else its text on the pool gradient; a tap opens the post. */
@Composable
internal fun ExploreTile(post: FeedPost, modifier: Modifier, nav: Nav, tall: Boolean) {
    Box(
        modifier.clip(RoundedCornerShape(6.dp))
            .background(Brush.linearGradient(listOf(Palette.pool, Palette.poolDark)))
            .clickable(onClick = TagScreenPostOpenAction(nav, post)),
    ) {
        if (post.images.isNotEmpty()) {
            AsyncImage(model = post.images[0], contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Text(
                post.body, Modifier.padding(8.dp), color = Color.White, fontSize = 11.sp,
                maxLines = if (tall) 10 else 4, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The tag chips over the grid; a chip opens its tag. */
@Composable
private fun ExploreTagChips(tags: List<JSONObject>, nav: Nav) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tags.forEach { t ->
            Text(
                "#" + t.optString("name"),
                Modifier.clip(RoundedCornerShape(50)).background(Palette.poolSoft).clickable(onClick = ExploreOpenTag(nav, t))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = Palette.poolDark, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A tag result: #name and its post count, in a white row that calls [onClick]. */
@Composable
internal fun TagRow(name: String, count: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(42.dp).background(Palette.poolSoft, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Icon(Ico.hash, null, Modifier.size(22.dp), tint = Palette.pool)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text("#$name", color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${fa(count)} پست", color = Palette.inkMute, fontSize = 12.sp)
        }
    }
}

/**
 * Follows or unfollows [row]'s user (POST users/{username}/follow, a toggle) and puts the row's new
 * follow_state into [results]: following or a sent request becomes none, a private account gets a
 * request, any other one is followed.
 */
internal fun follow(scope: CoroutineScope, results: SnapshotStateList<JSONObject>, row: JSONObject) {
    val username = row.optString("username")
    scope.launch {
        if (!Api.post("users/" + Uri.encode(username) + "/follow").ok) return@launch
        // Found again by username: the results may have changed while the call was out.
        val i = results.indexOfFirst { it.optString("username") == username }
        if (i < 0) return@launch
        val now = results[i].optString("follow_state", "none")
        // A copy, so the state list sees a new element and the row redraws.
        results[i] = JSONObject(results[i].toString()).put("follow_state", when {
            now == "following" || now == "pending_sent" -> "none"
            row.optBoolean("is_private") -> "pending_sent"
            else -> "following"
        })
    }
}

// shareAction's callers pass the nav and the post only; ExploreScreen keeps the app's context here.
@SuppressLint("StaticFieldLeak")
private var shareContext: Context? = null

/** Shares [post]'s link (a /posts/{id} address, which Nav.openLink opens) through the system's share sheet. */
internal fun shareAction(nav: Nav, post: FeedPost) {
    val context = shareContext ?: return
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, BuildConfig.BASE_URL + Screen.Post(post.id).webPath)
    context.startActivity(Intent.createChooser(send, "اشتراک‌گذاری پست").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Opens the challenge of a result row. */
internal fun challengeRowAction(nav: Nav, row: JSONObject) = nav.push(Screen.Challenge(row.optString("slug")))
