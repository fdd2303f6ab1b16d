package com.zalveria.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import org.json.JSONObject

/** The colours of a grid tile without images, chosen by post id. */
val TILE_COLORS = listOf(Palette.pool, Palette.rope, Palette.gold, Palette.win, Palette.poolDark, Palette.inkSoft)

/**
 * A user's profile: the header, then a 3-column grid of their posts, an empty state, or the locked
 * view of a private account that the viewer doesn't follow.
 */
@Composable
internal fun ProfileScreen(username: String, nav: Nav, myUsername: String) {
    val userState = remember(username) { mutableStateOf<JSONObject?>(null) }
    val posts = remember(username) { mutableStateListOf<FeedPost>() }
    val errorState = remember(username) { mutableStateOf("") }
    val lockedState = remember(username) { mutableStateOf(false) }
    val reload = remember(username) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val isMe = username == myUsername
    LaunchedEffect(username, reload.value) { profileLoadEffect(username, posts, errorState, userState, lockedState) }
    val user = userState.value
    if (user == null) {
        if (errorState.value.isNotEmpty()) ErrorBox(errorState.value) { errorState.value = ""; reload.value++ } else Loading()
        return
    }
    LazyVerticalGrid(
        GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item(span = ProfileHeaderSpan) { ProfileHeaderContent(username, user, nav, lockedState, isMe, scope, posts, errorState, userState) }
        if (lockedState.value) {
            item(span = ProfileLockedSpan) { ProfileLockedView() }
        } else if (posts.isEmpty()) {
            item(span = ProfileEmptyStateSpan) { ProfileScreenEmptyStateItem(isMe) }
        } else {
            items(
                posts.size,
                key = { ProfileScreenPostIdSelector(posts[it]) },
                contentType = ProfileGridItemContentType(ProfileGridNullContentType, posts),
            ) { ProfileGridPostItem(posts, nav, it) }
        }
    }
}

/** A private account's grid while the viewer is no accepted follower. */
@Composable
private fun ProfileLockedView() {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🔒", fontSize = 40.sp)
        Text("این حساب خصوصی است", Modifier.padding(top = 10.dp), color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("برای دیدن پست‌ها دنبالش کن.", Modifier.padding(top = 4.dp), color = Palette.inkSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Loads the user (GET users/{u}) and their posts (GET users/{u}/posts, refused with 403 while the
 * account is private to the viewer, which locks the grid).
 */
suspend fun loadProfile(username: String, posts: SnapshotStateList<FeedPost>, errorState: MutableState<String>, userState: MutableState<JSONObject?>, lockedState: MutableState<Boolean>) {
    val r = Api.get("users/" + Uri.encode(username))
    val u = r.json?.optJSONObject("data")
    if (!r.ok || u == null) { errorState.value = error(r); return }
    val p = Api.get("users/" + Uri.encode(username) + "/posts")
    lockedState.value = p.code == 403
    posts.clear()
    objects(p.json?.optJSONArray("data")).forEach { posts.add(parsePost(it)) }
    errorState.value = ""
    userState.value = u
}

/** A count over its label, e.g. followers in the profile header; [onClick] runs on a tap. */
@Composable
fun Counter(value: Int, label: String, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(faGrouped(value), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(label, color = Palette.inkSoft, fontSize = 12.sp)
    }
}

/** A light grey action button of the profile header, as wide as [modifier] makes it. */
@Composable
fun ActionChip(text: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Palette.chalk).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
