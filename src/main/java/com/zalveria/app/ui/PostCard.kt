/*
 * Builds and drives the post cards of the feed and the post page. parsePost turns the server's
 * JSON into a FeedPost, and likePost and savePost send a toggle and parse the post the server
 * returns. PostCard draws a post and sends its taps to the callbacks it is given; when it is given
 * a coroutine scope, like and save go to the server and the new post comes back through onChanged.
 * FeedPostItem places a card in the feed's list and writes each changed post back into that list.
 * The remaining composables are the stories tray, the paging footer and the comment-area pieces
 * that sit around the cards.
 */
package com.zalveria.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalveria.app.BuildConfig
import com.zalveria.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The feed's and the post page's pieces: the post card and its calls, the stories row, the paging
// footer and the comment composer.

/** A post of post_json's shape. */
fun parsePost(o: JSONObject): FeedPost {
    // Both sub-objects may be absent; the ?. chains then give null, and orEmpty turns that into
    // "", so the name, username, avatar and liked-by fields are never null.
    val u = o.optJSONObject("user")
    val by = o.optJSONObject("liked_by")
    // Missing keys take optX defaults (0, false, ""), except comments_open, which defaults to
    // true. A missing images array has length 0 and gives an empty list.
    return FeedPost(
        id = o.optInt("id"),
        body = o.optString("body"),
        images = (0 until (o.optJSONArray("images")?.length() ?: 0)).map { o.getJSONArray("images").optString(it) },
        name = u?.optString("name").orEmpty(),
        username = u?.optString("username").orEmpty(),
        avatar = u?.optString("avatar").orEmpty(),
        createdAt = o.optString("created_at"),
        likes = o.optInt("likes"),
        comments = o.optInt("comments"),
        liked = o.optBoolean("liked"),
        saved = o.optBoolean("saved"),
        likedByName = by?.optString("name").orEmpty(),
        likedByAvatar = by?.optString("avatar").orEmpty(),
        commentsOpen = o.optBoolean("comments_open", true),
        commentsOff = o.optBoolean("comments_off"),
    )
}

/** Likes or unlikes [post]; the post as the server has it now, or null on failure. */
suspend fun likePost(post: FeedPost): FeedPost? =
    Api.post("posts/${post.id}/like").takeIf { it.ok }?.json?.optJSONObject("data")?.let { parsePost(it) }

/** Saves or unsaves [post]; the post as the server has it now, or null on failure. */
suspend fun savePost(post: FeedPost): FeedPost? =
    Api.post("posts/${post.id}/save").takeIf { it.ok }?.json?.optJSONObject("data")?.let { parsePost(it) }

/** Shares the post's link on the site, which Nav.openLink opens as the post. */
fun sharePost(context: Context, id: Int) {
    // The link is BASE_URL plus the post's webPath, the same address that opening a link maps back
    // to the post.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, BuildConfig.BASE_URL + Screen.Post(id).webPath)
    // No FLAG_ACTIVITY_NEW_TASK is added, so the context has to be able to start an activity on
    // its own, as an Activity can.
    context.startActivity(Intent.createChooser(send, null))
}

/**
 * Only paths that start with "/" get the site prefix, so "/img/a.jpg" becomes BASE_URL +
 * "/img/a.jpg". Full addresses pass through unchanged, and blank values are not filtered out.
 */
private fun imageUrl(url: String) = if (url.startsWith("/")) BuildConfig.BASE_URL + url else url

/**
 * One post. The post page passes its state (myUsername, nav, scope, and the setters of the post
 * and of the closed notice's message); a list such as Explore's passes its own clicks instead.
 * Like and save go to the server through [scope] and hand the new post to [onChanged]; the owner
 * ([myUsername]) turns comments off and on, which hands the new post to [onCommentsToggled].
 */
@Composable
fun PostCard(
    post: FeedPost,
    myUsername: String = "",
    nav: Nav? = null,
    scope: CoroutineScope? = null,
    onChanged: (FeedPost) -> Unit = {},
    id: Int = post.id,
    comments: List<JSONObject> = emptyList(),
    error: String? = null,
    onCommentsToggled: (FeedPost) -> Unit = onChanged,
    closedMessage: String? = null,
    onClosedMessage: (String?) -> Unit = {},
    onDelete: () -> Unit = {},
    onClick: () -> Unit = { nav?.push(Screen.Post(id)) },
    onClickShare: (() -> Unit)? = null,
    onClickLike: (FeedPost) -> Unit = { p -> scope?.launch { likePost(p)?.let(onChanged) } },
    onClickComment: (FeedPost) -> Unit = { onClick() },
    imageBlend: String = "",
) {
    // Read once here so that the share fallback and the comments toggle can use it inside click
    // lambdas, which are not composable.
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(vertical = 12.dp)) {
        // A tap on the header opens the author's profile; with a null nav the tap does nothing.
        Row(
            Modifier.fillMaxWidth().clickable { nav?.push(Screen.Profile(post.username)) }.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(post.avatar, post.name, 40.dp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(post.name, color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(timeAgo(post.createdAt), color = Palette.inkMute, fontSize = 11.sp)
            }
        }
        // The body is drawn only when it has visible text. The body and the image both call
        // onClick, which by default pushes the post page for id.
        if (post.body.isNotBlank()) {
            Text(
                post.body, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
                color = Palette.ink, fontSize = 14.sp, lineHeight = 23.sp,
            )
        }
        // Only the first image is drawn, cropped to a square.
        post.images.firstOrNull()?.let { img ->
            AsyncImage(
                model = imageUrl(img), contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(Palette.line).clickable(onClick = onClick),
            )
        }
        // The line needs both a positive count and a liker's name. With likes = 5 it reads the
        // name plus "and 4 others"; with likes = 1 it shows the name alone.
        if (post.likes > 0 && post.likedByName.isNotEmpty()) {
            val others = if (post.likes > 1) " و ${fa(post.likes - 1)} نفر دیگر" else ""
            Text(
                "پسندیدهٔ ${post.likedByName}$others", Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = Palette.inkSoft, fontSize = 12.sp,
            )
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon, label and tint follow post.liked. The default onClickLike calls likePost
            // on scope; it does nothing when scope is null, and a failed call (null) leaves the
            // post as it was.
            PostAction(
                if (post.liked) Ico.heartFill else Ico.heart, if (post.liked) "برداشتن پسند" else "پسندیدن",
                if (post.liked) Palette.rope else Palette.inkSoft, fa(post.likes),
            ) { onClickLike(post) }
            // Shows the larger of the server's count and the loaded list. With comments = 3 and 5
            // loaded rows it shows 5.
            PostAction(Ico.comment, "نظرها", Palette.inkSoft, fa(maxOf(post.comments, comments.size))) { onClickComment(post) }
            // onClickShare wins if it is given; otherwise the system share sheet is used for id.
            PostAction(Ico.share, "اشتراک‌گذاری", Palette.inkSoft, "") { (onClickShare ?: { sharePost(context, id) })() }
            Spacer(Modifier.weight(1f))
            // Save has no override parameter. It always goes through scope and onChanged, so with
            // a null scope a tap on it does nothing.
            PostAction(
                if (post.saved) Ico.bookmarkFill else Ico.bookmark, if (post.saved) "حذف از ذخیره‌ها" else "ذخیره",
                if (post.saved) Palette.pool else Palette.inkSoft, "",
            ) { scope?.launch { savePost(post)?.let(onChanged) } }
        }
        // The toggle appears only for the author, and only when there is a scope to run the
        // request on.
        if (scope != null && myUsername.isNotEmpty() && post.username == myUsername) {
            // Keyed to post, so when a new post object arrives these states start again from its
            // flags. Both states are handed to toggleCommentsRequest.
            val commentsOff = remember(post) { mutableStateOf(post.commentsOff) }
            val commentsOpen = remember(post) { mutableStateOf(post.commentsOpen) }
            Text(
                if (commentsOff.value) "باز کردن نظرها" else "بستن نظرها",
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp).clip(RoundedCornerShape(50))
                    .clickable {
                        scope.launch {
                            // The callback receives the new (off, open) pair and passes a copy of
                            // post with those flags to onCommentsToggled. onCommentsToggled
                            // defaults to onChanged.
                            toggleCommentsRequest(post, { off, open ->
                                onCommentsToggled(post.copy(commentsOff = off, commentsOpen = open))
                                // Once comments are open again, the closed notice's message is
                                // cleared.
                                if (open) onClosedMessage(null)
                            }, context, commentsOff, commentsOpen)
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = Palette.pool, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        // A caller-supplied error is drawn at the bottom of the card.
        error?.let { Text(it, Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = Palette.rope, fontSize = 12.sp) }
    }
}

/**
 * One action button. The label serves as the icon's content description, and an empty count draws
 * the icon alone.
 */
@Composable
private fun PostAction(icon: ImageVector, label: String, tint: Color, count: String, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, label, Modifier.size(22.dp), tint = tint)
        if (count.isNotEmpty()) Text(count, Modifier.padding(start = 4.dp), color = Palette.inkSoft, fontSize = 13.sp)
    }
}

/** A feed row: the card, counted as seen by ViewTracker, with a tap of haptic feedback on like. */
@Composable
internal fun FeedPostItem(
    post: FeedPost,
    nav: Nav,
    haptic: HapticFeedback,
    posts: SnapshotStateList<FeedPost>,
    scope: CoroutineScope,
    index: Int,
) {
    // Keyed by post.id, so a post replaced after a like (same id) is not reported again while the
    // row stays composed.
    LaunchedEffect(post.id) { ViewTracker.seen(post.id, "feed") }
    // Writes back only if the slot still holds the same post. If the list has shrunk or shifted,
    // for example index 3 with only 2 posts, the result is dropped.
    val replace = { p: FeedPost -> if (index < posts.size && posts[index].id == p.id) posts[index] = p }
    Box(Modifier.padding(horizontal = 12.dp)) {
        // Like is overridden to add the haptic tap and then route the result through replace. Save
        // uses the default path, which also ends in replace through onChanged.
        PostCard(
            post, nav = nav, scope = scope, onChanged = replace, onClick = OpenPostAction(nav, post),
            onClickLike = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                scope.launch { likePost(it)?.let(replace) }
            },
        )
    }
}

/** The story tray: the own bubble, then a bubble per user with stories (TrayRowBuilder). */
@Composable
internal fun StoriesRow(myUsername: String, nav: Nav, tray: SnapshotStateList<TrayItem>) {
    // The items come from TrayRowBuilder, built from the tray list, the user's own username and
    // nav.
    LazyRow(
        Modifier.fillMaxWidth().background(Color.White).padding(vertical = 10.dp),
        contentPadding = PaddingValues(horizontal = 8.dp),
        content = TrayRowBuilder(tray, myUsername, nav),
    )
}

/** A small spinner beside [text]. */
@Composable
fun LoadingRow(text: String) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Palette.pool, strokeWidth = 2.dp)
        Text(text, Modifier.padding(start = 10.dp), color = Palette.inkSoft, fontSize = 13.sp)
    }
}

/**
 * The feed's last row: a spinner while a page loads, the failure with a retry of the page that
 * failed ([retry] gets its number), or the end of the feed once the last page is in.
 */
@Composable
internal fun PagingFooter(
    loading: Boolean,
    error: String?,
    scope: CoroutineScope,
    page: Int,
    lastPage: Int,
    posts: SnapshotStateList<FeedPost>,
    retry: suspend (Int) -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        // Order matters. While the first page loads, posts is empty and this footer shows nothing.
        // An error shows only when no page with posts is loading.
        when {
            loading && posts.isNotEmpty() -> LoadingRow("در حال بارگذاری…")
            // Retries the page that failed: page 1 when nothing has loaded, else the next one
            // (page = 2 retries 3).
            error != null -> ErrorBox(error) { scope.launch { retry(if (posts.isEmpty()) 1 else page + 1) } }
            // The end message needs at least one post and the last page reached (page ≥ lastPage).
            !loading && posts.isNotEmpty() && page >= lastPage ->
                Text("همهٔ پست‌ها را دیدی 🎉", color = Palette.inkMute, fontSize = 12.sp)
        }
    }
}

/** What the post page shows in place of its comments when they are closed. */
@Composable
internal fun ClosedNotice(message: String?) {
    // A null message falls back to the generic "comments are closed" text.
    Card(color = Palette.chalk) {
        Text(message ?: "نظرها برای این پست بسته است.", color = Palette.inkSoft, fontSize = 14.sp)
    }
}

/**
 * The count is the size of the list given, not the post's server count.
 */
@Composable
internal fun CommentsHeader(comments: List<JSONObject>) {
    Text("نظرها (${fa(comments.size)})", color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
}

@Composable
internal fun NoComments() {
    EmptyState("💬", "هنوز نظری نیست؛ اولین نفر باش.")
}

/** The comment field and its send button; a blank text is not sent, nor one while [sending]. */
@Composable
internal fun ComposerBar(text: String, onText: (String) -> Unit, placeholder: String, sending: Boolean, onSend: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(Palette.chalk).padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The placeholder and the field are stacked in the same Box, so the hint shows under
            // the field until the first character is typed.
            if (text.isEmpty()) Text(placeholder, color = Palette.inkMute, fontSize = 14.sp)
            BasicTextField(text, onText, Modifier.fillMaxWidth(), textStyle = TextStyle(color = Palette.ink, fontSize = 14.sp), maxLines = 4)
        }
        Spacer(Modifier.width(8.dp))
        // While sending, the spinner takes the button's place, so a second send cannot be tapped.
        if (sending) {
            CircularProgressIndicator(Modifier.size(24.dp), color = Palette.pool, strokeWidth = 2.dp)
        } else {
            // A blank text greys the button out and makes its tap a no-op.
            Text(
                "ارسال",
                Modifier.clip(RoundedCornerShape(50)).clickable { if (text.isNotBlank()) onSend() }.padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (text.isNotBlank()) Palette.pool else Palette.inkMute, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
