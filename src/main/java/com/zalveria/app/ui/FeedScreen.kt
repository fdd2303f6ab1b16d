/*
 * Builds the main feed and the single-post screen with Compose. FeedScreen keeps posts, the story
 * tray and a motivation object in remembered state. It fills them from Api.get whenever
 * nav.refresh changes or the user pulls to refresh, and it requests the next feed page when the
 * list scrolls near its end. PostSkeleton and StoryBubble are drawing helpers with repeating or
 * one-shot animations. PostScreen loads one post and then its comments, sends new comments through
 * the composer bar, and switches to a closed notice when the server reports that comments are
 * closed.
 */
package com.zalveria.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(nav: Nav, myUsername: String, invalidateMe: () -> Unit) {

    val scope = rememberCoroutineScope()

    // These are state lists, so adding to or clearing them recomposes the LazyColumn. Posts build
    // up across pages and are replaced only when a page-1 request succeeds.
    val posts = remember { mutableStateListOf<FeedPost>() }
    val tray = remember { mutableStateListOf<TrayItem>() }
    var storiesOn by remember { mutableStateOf(true) }
    // page is the last page that loaded successfully. lastPage comes from the response meta and
    // limits paging in the nearEnd effect.
    var page by remember { mutableIntStateOf(1) }
    var lastPage by remember { mutableIntStateOf(1) }
    // loading stops load from running overlapping requests, and it also controls the skeleton and
    // the footer.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    val motivationState = remember { mutableStateOf<JSONObject?>(null) }
    var motivation by motivationState
    val myNameState = remember { mutableStateOf("") }
    val myName by myNameState

    // The tray is replaced only after a successful response, so a failure keeps the old tray and
    // storiesOn. A missing "enabled" field or null json gives true.
    suspend fun loadTray() {

        val r = Api.get("stories"); if (!r.ok) return

        storiesOn = r.json?.optBoolean("enabled", true) ?: true

        tray.clear()

        objects(r.json?.optJSONArray("data")).forEach { j ->

            tray.add(TrayItem(username = j.optString("username"), name = j.optString("name"),

                avatar = j.optString("avatar"), seen = j.optBoolean("seen"),

                close = j.optBoolean("close_only"), mine = j.optBoolean("mine")))

        }

    }

    suspend fun load(target: Int) {

        // A call made while a request is in flight returns at once. A page request triggered by
        // scrolling during a refresh is therefore dropped, not queued.
        if (loading) return

        loading = true

        error = null

        // loading is cleared before the result is checked, so success, failure and a cancelled
        // request all end the loading state.
        val r = try { Api.get("feed?page=$target") } finally { loading = false }

        if (!r.ok) { error = error(r); return }

        // Only a successful page-1 response clears the list. A failed refresh keeps the old posts
        // and sets error instead.
        if (target == 1) posts.clear()

        // A post already in the list (a later page repeats it after a new post) is not added again.
        objects(r.json?.optJSONArray("data")).map { parsePost(it) }.forEach { p -> if (posts.none { it.id == p.id }) posts.add(p) }

        page = target

        // Without meta, lastPage falls back to target, so page < lastPage becomes false and paging
        // stops. For example, page 3 with no meta gives lastPage 3.
        lastPage = r.json?.optJSONObject("meta")?.optInt("last_page", target) ?: target

    }

    // هربار refresh عوض شود: فید و شرایط از اول بارگذاری شود.
    LaunchedEffect(nav.refresh) {
        // The motivation request runs in a child coroutine so it does not hold up the tray and
        // page 1, which run in order. All three are cancelled if refresh changes again before they
        // finish.
        launch { loadFeedData(motivationState, myNameState) }
        loadTray()
        load(target = 1)
        // The list scrolls to the top only after page 1 is in place.
        listState.scrollToItem(0)
    }

    // وقتی کاربر به انتهای لیست رسید، صفحهٔ بعد را بیاور.
    val nearEnd by remember {
        derivedStateOf {
            // The visible index counts every LazyColumn item, including the stories row, the
            // motivation card and the footer. With both header items and 20 posts, the posts sit
            // at indexes 2 to 21. Index 18 already satisfies 18 >= 18, so the next page loads
            // while four posts remain below.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            last != null && last >= posts.size - 2
        }
    }

    // The effect reruns when nearEnd flips and when a load ends or moves page or lastPage (a fast
    // load may end before a recomposition sees loading), so a list still near its end asks for the
    // next page. The page loads in the screen's scope: the effect's own restart does not cancel it.
    LaunchedEffect(nearEnd, loading, page, lastPage) {
        if (nearEnd && !loading && page < lastPage) {
            scope.launch { load(target = page + 1) }
        }
    }

    val pull = rememberPullToRefreshState()

    // endRefresh sets isRefreshing to false, which removes this effect from composition. The next
    // pull composes it again, so the Unit key still runs it on every pull. Unlike the refresh
    // effect, it does not scroll to the top.
    if (pull.isRefreshing) {
        LaunchedEffect(Unit) {
            launch { loadFeedData(motivationState, myNameState) }
            loadTray()
            load(target = 1)
            pull.endRefresh()
        }
    }

    val haptic = LocalHapticFeedback.current

    // nestedScroll passes the list's scroll to the pull state, so dragging down at the top starts
    // a refresh.
    Box(Modifier.fillMaxSize().clipToBounds().nestedScroll(pull.nestedScrollConnection)) {

        LazyColumn(
            Modifier.fillMaxSize().background(Palette.chalk),
            state = listState,
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {

            if (storiesOn) {
                item { StoriesRow(myUsername, nav, tray) }
            }

            motivation?.let { m ->
                item(key = "motivation") { MotivationCard(m, nav, myName, scope, { motivation = it; invalidateMe() }) }
            }

            // Post ids serve as keys and must be unique; load adds each id once.
            itemsIndexed(posts, key = { _, p -> p.id }) { index, post ->
                FeedPostItem(post, nav, haptic, posts, scope, index)
            }

            // اسکلتِ انتظار بارگذاری
            if (loading && posts.isEmpty()) {
                // The three placeholders appear only while loading with an empty list. Later pages
                // show only the footer.
                items(3) { PostSkeleton() }
            }

            item {
                // The footer is always the last item, so it also counts toward the nearEnd index.
                PagingFooter(loading, error, scope, page, lastPage, posts) { load(target = it) }
            }
        }

        // پالِ بیرونی استاندارد — از بالای لیستِ بوم پایین می‌کشد

        PullToRefreshContainer(

            state = pull,

            modifier = Modifier.align(Alignment.TopCenter),

            containerColor = Color.White,

            contentColor = Palette.pool

        )
    }
}

// ===== اسکلت نورگردان (Shimmer) =====

/** کارت پلیس‌هولدر پست. */
@Composable
private fun PostSkeleton() {
    // x runs from -400 to 1400 px every 1200 ms and then restarts. The gradient spans x to x+400
    // horizontally and 0 to 200 vertically, so the lighter middle colour sweeps across as x grows.
    // Each block applies this brush in its own local coordinates.
    val t = rememberInfiniteTransition(label = "sk")
    val x by t.animateFloat(-400f, 1400f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "x")
    val shine = Brush.linearGradient(
        listOf(Color(0xFFEDF0F5), Color(0xFFF8F9FB), Color(0xFFEDF0F5)),
        start = Offset(x, 0f),
        end = Offset(x + 400f, 200f))
    Column(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 12.dp)) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(shine))
            Column(Modifier.padding(start = 10.dp)) {
                Box(Modifier.size(120.dp, 12.dp).clip(RoundedCornerShape(6.dp)).background(shine))
                Box(Modifier.padding(top = 6.dp).size(60.dp, 10.dp).clip(RoundedCornerShape(6.dp)).background(shine))
            }
        }
        Box(Modifier.padding(top = 12.dp).fillMaxWidth().height(300.dp).background(shine))
        Box(Modifier.padding(start = 14.dp, top = 12.dp).size(200.dp, 12.dp).clip(RoundedCornerShape(6.dp)).background(shine))
    }
}

// ===== حباب استوری با حلقهٔ گرادیان متحرک =====

/** حباب استوری با حلقهٔ گرادیان + افکت ورود (spring) و چرخش حلقه. */
@Composable
internal fun StoryBubble(label: String, avatar: String?, name: String, seen: Boolean, plus: Boolean, index: Int, close: Boolean = false, onClick: () -> Unit) {
    // انیمیشن ورود: بزرگ‌شدنِ فنری با تأخیر متوالی
    val appear = remember { Animatable(0f) }
    // The entry animation is staggered by index times 45 ms, so index 4 waits 180 ms before it
    // springs. A damping ratio of 0.6 lets the value overshoot past 1 before it settles.
    LaunchedEffect(Unit) {
        delay(index * 45L)
        appear.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 300f))
    }
    // چرخش آرام حلقهٔ رنگین
    val inf = rememberInfiniteTransition(label = "ring")
    val angle by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "a")
    // A seen story gets a flat ring with no rotation, and close stories get a two-colour gradient.
    // Otherwise a sweep gradient is used; its first and last stops are equal, so no seam shows as
    // it turns 360 degrees every 6000 ms.
    val ring = when {
        seen -> Brush.linearGradient(listOf(Palette.line, Palette.line))
        close -> Brush.linearGradient(listOf(Color(0xFF1F9D6B), Color(0xFF6EE7A8)))
        else -> Brush.sweepGradient(listOf(Color(0xFFFFCB2E), Color(0xFFFF7C4D), Color(0xFFFF5D73), Color(0xFFC13584), Color(0xFF0FA3B1), Color(0xFFFFCB2E)))
    }
    // appear moves from 0 to 1, which maps the scale from 0.6 to 1.0. The spring's overshoot
    // briefly pushes the scale a little above 1.0.
    Column(
        Modifier.width(72.dp)
            .graphicsLayer(scaleX = appear.value * 0.4f + 0.6f, scaleY = appear.value * 0.4f + 0.6f, alpha = appear.value)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(70.dp)) {
            // Rotation is applied before the clip, so only the gradient turns inside the circle.
            Box(Modifier.size(70.dp).graphicsLayer(rotationZ = if (seen) 0f else angle).clip(CircleShape).background(ring))
            // The white disk is inset by 3 dp, which leaves a 3 dp ring visible. A further 2 dp of
            // padding gives 70 - 2*3 - 2*2 = 60 dp, the avatar's size.
            Box(Modifier.size(70.dp).padding(3.dp).clip(CircleShape).background(Color.White).padding(2.dp)) {
                Avatar(avatar, name, 60.dp)
            }
            if (plus) {
                // The 24 dp white disk, its 2 dp padding and a second clip leave a white outline
                // around a 20 dp gradient disk.
                Box(Modifier.align(Alignment.BottomEnd).size(24.dp).clip(CircleShape).background(Color.White).padding(2.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Palette.pool, Palette.poolDark))), contentAlignment = Alignment.Center) {
                    Icon(Ico.plus, null, Modifier.size(13.dp), tint = Color.White)
                }
            }
        }
        // The label stays on one line and ends in an ellipsis when it is too long.
        Text(label, Modifier.padding(top = 4.dp), color = Palette.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ============ صفحه پست ============

@Composable
fun PostScreen(nav: Nav, id: Int, myUsername: String) {

    val scope = rememberCoroutineScope()

    var post by remember { mutableStateOf<FeedPost?>(null) }

    val comments = remember { mutableStateListOf<JSONObject>() }

    var error by remember { mutableStateOf<String?>(null) }

    var text by remember { mutableStateOf("") }

    var sending by remember { mutableStateOf(false) }

    var closedMessage by remember { mutableStateOf<String?>(null) }

    // The post is fetched first. If that request fails, error is set and load returns before
    // comments are fetched. The comments response is read whether or not its ok flag is set.
    suspend fun load() {

        val r = Api.get("posts/$id")

        if (!r.ok) { error = error(r); return }

        post = r.json?.optJSONObject("data")?.let { parsePost(it) }

        val c = Api.get("posts/$id/comments")

        // A missing or blank message becomes null.
        closedMessage = c.json?.optString("closed_message").takeUnless { it.isNullOrBlank() }

        // The list is cleared before appending, so a reload replaces the comments instead of
        // duplicating them.
        comments.clear()

        objects(c.json?.optJSONArray("data")).forEach { comments.add(it) }

    }

    // load runs again whenever id changes.
    LaunchedEffect(id) { load() }

    Column(Modifier.fillMaxSize().background(Palette.chalk)) {

        LazyColumn(

            Modifier.weight(1f),

            contentPadding = PaddingValues(12.dp),

            verticalArrangement = Arrangement.spacedBy(10.dp)

        ) {

            val p = post

            // While post is null, a loading row shows until error is set. After that, the error
            // text and a retry button appear, and the button runs load again.
            if (p == null) {

                item {

                    Card {

                        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {

                            if (error == null) LoadingRow("در حال بارگذاری…") else {

                                Text(error ?: "", color = MaterialTheme.colorScheme.error)

                                PillButton("تلاش مجدد", { scope.launch { load() } }, ghost = true)

                            }

                        }

                    }

                }

            } else {

                item {

                    PostCard(
                        p, myUsername, nav, scope,
                        onChanged = { post = it },
                        id, comments, error,
                        { post = it }, closedMessage, { closedMessage = it }
                    )

                }

                // When comments are closed, only the notice is shown.
                if (!p.commentsOpen) {

                    item { ClosedNotice(closedMessage) }

                } else {

                    item { CommentsHeader(comments) }

                    if (comments.isEmpty()) item { NoComments() }

                    // These rows have no keys, so items are tracked by position.
                    items(comments.size) { with(PostItemContent(comments, nav)) { invoke(it) } }

                }

            }

        }

        // The composer shows while post is still null, because null != false is true, and while
        // comments are open. It hides only once the post is known to be closed.
        if (post?.commentsOpen != false) {

            ComposerBar(

                text, { text = it }, "نظرت را بنویس…",

                sending, {

                    sending = true

                    scope.launch {

                        // The body is trimmed before sending.
                        val r = Api.post("posts/$id/comments", JSONObject().put("body", text.trim()))

                        sending = false

                        if (r.ok) {

                            text = ""

                            // The comment returned by the server is appended at the end. A success
                            // with no data clears the text but appends nothing.
                            r.json?.optJSONObject("data")?.let { comments.add(it) }

                        } else if (r.json?.optBoolean("closed") == true) {

                            // A "closed" reply marks the post closed locally, which hides the
                            // composer and shows ClosedNotice. The typed text is kept.
                            post = post?.copy(commentsOpen = false)

                        } else error = error(r)

                    }

                }

            )

        }

    }

}
