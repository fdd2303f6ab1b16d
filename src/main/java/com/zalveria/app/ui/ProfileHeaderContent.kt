/*
 * Renders the profile grid's header from a user JSON object: an avatar beside three counters, then
 * the name with private and streak badges, the handle, an optional bio and an action row. Values
 * are read with opt* calls, so missing keys show as 0, empty text or false instead of throwing.
 * Click handlers come from the Profile* factories and are wrapped in remember, so they are rebuilt
 * only when their keys change. The action row depends on isMe: your own profile gets edit and
 * new-story chips, and any other profile gets a follow button plus a chat chip.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** The profile grid's header item: avatar, counts, name, bio and the actions. */
@Composable
internal fun LazyGridItemScope.ProfileHeaderContent(
    username: String,
    user: JSONObject,
    nav: Nav,
    lockedState: MutableState<Boolean>,
    isMe: Boolean,
    scope: CoroutineScope,
    posts: SnapshotStateList<FeedPost>,
    errorState: MutableState<String>,
    userState: MutableState<JSONObject?>
) {
        Column(Modifier.fillMaxWidth().background(Color.White).padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(user.optString("avatar"), user.optString("name"), 86.dp, ring = Palette.pool)
                Row(Modifier.weight(1f).padding(start = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    Counter(user.optInt("posts_count"), "پست") {}
                    // Keyed on nav and username, so the followers and following handlers survive
                    // recompositions and are rebuilt only when either key changes.
                    Counter(user.optInt("followers_count"), "دنبال‌کننده", remember(nav, username) { ProfileOpenFollowers(nav, username, lockedState) })
                    Counter(user.optInt("following_count"), "دنبال‌شونده", remember(nav, username) { ProfileOpenFollowing(nav, username, lockedState) })
                }
            }
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(user.optString("name"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                if (user.optBoolean("is_private")) Text("  🔒", fontSize = 14.sp)
                // The badge appears only for a positive streak. A missing or zero "streak" gives 0
                // from optInt, so nothing is drawn. RoundedCornerShape(50) means 50 percent
                // corners, which gives the pill shape.
                if (user.optInt("streak") > 0) Text("🔥 ${fa(user.optInt("streak"))} روز", Modifier.padding(start = 8.dp).background(Color(0xFFFFF0F2), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp), color = Palette.rope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text("@$username", color = Palette.inkMute, fontSize = 13.sp)
            // The isNull check is needed because optString on a JSON null returns the text "null",
            // which would otherwise be shown as the bio. Blank bios are skipped too.
            if (!user.isNull("bio") && user.optString("bio").isNotBlank()) Text(user.optString("bio"), Modifier.padding(top = 8.dp), color = Palette.ink, fontSize = 14.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (isMe) {
                    // Both chips take weight(1f), so they split the row's width equally.
                    ActionChip("ویرایش پروفایل", Modifier.weight(1f), remember(nav) { ProfileOpenEditProfile(nav) })
                    ActionChip("استوری جدید", Modifier.weight(1f), remember(nav) { ProfileOpenNewStory(nav) })
                } else {
                    // A missing "follow_state" falls back to "none". The follow action gets the
                    // shared posts, error, user and locked state, so it can update the screen
                    // around this header.
                    FollowButton(user.optString("follow_state", "none"), ProfileFollowAction(scope, username, posts, errorState, userState, lockedState), Modifier.weight(1f))
                    ActionChip("پیام", Modifier.weight(1f), remember(nav, username) { ProfileOpenChat(nav, username) })
                }
            }
        }
}
