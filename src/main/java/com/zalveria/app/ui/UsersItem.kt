/*
 * Renders one entry of a users list as a UserRow whose trailing actions depend on kind: accept and
 * reject buttons for "requests", a remove button on the signed-in user's own followers list, and a
 * follow button otherwise. Each action launches a coroutine on the caller's scope, calls
 * BackendClient, and on success edits the shared rows list so the list redraws. Failures are only
 * reported through a toast.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** One user row of the users list, with the trailing actions that fit the list kind. */
@Composable
internal fun LazyItemScope.UsersItem(
    index: Int,
    items: List<JSONObject>,
    nav: Nav,
    kind: String,
    username: String,
    myUsername: String,
    scope: CoroutineScope,
    rows: SnapshotStateList<JSONObject>,
) {
    val u = items[index]
    val uname = u.optString("username")
    // Keyed on nav and uname so the click lambda stays the same across recompositions; a row with
    // no username does nothing when tapped.
    val onClick = remember(nav, uname) {
        { if (uname.isNotEmpty()) nav.push(Screen.Profile(uname)) }
    }
    UserRow(
        name = u.optString("name"),
        username = uname,
        profilePic = u.optString("avatar"),
        onClick = onClick,
        trailing = {
            if (kind == "requests") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    SmallButton("پذیرفتن", Palette.pool) {
                        scope.launch {
                            try {
                                BackendClient.acceptRequest(uname)
                                rows.remove(u); Toasts.show("درخواست پذیرفته شد")
                            } catch (e: Exception) { Toasts.show(ErrorText.of(e)) }
                        }
                    }
                    SmallButton("رد", Palette.inkMute) {
                        scope.launch {
                            try { BackendClient.rejectRequest(uname); rows.remove(u) }
                            catch (e: Exception) { Toasts.show(ErrorText.of(e)) }
                        }
                    }
                }
            } else if (kind == "followers" && username == myUsername) {
                // Shown only when the list being viewed belongs to myUsername, so followers can be
                // removed only from one's own list.
                SmallButton("حذف", Palette.rope) {
                    scope.launch {
                        try { BackendClient.removeFollower(uname); rows.remove(u) }
                        catch (e: Exception) { Toasts.show(ErrorText.of(e)) }
                    }
                }
            } else {
                // A missing follow_state is treated as "none".
                FollowButton(u.optString("follow_state", "none")) {
                    scope.launch {
                        try {
                            BackendClient.toggleFollow(uname)
                            // The row is found by username rather than by u, because an earlier
                            // toggle may already have replaced the stored object with a copy.
                            val rowIndex = rows.indexOfFirst { it.optString("username") == uname }
                            // A fresh copy is assigned instead of mutating in place, so the
                            // SnapshotStateList records a change and recomposes.
                            if (rowIndex >= 0) rows[rowIndex] = JSONObject(rows[rowIndex].toString()).also {
                                val hadPending = it.optString("follow_state") == "pending_sent"
                                // The new state is derived locally: "following" or "pending_sent"
                                // becomes "none"; "none" becomes "pending_sent" for a private
                                // user, otherwise "following".
                                it.put("follow_state", when {
                                    it.optString("follow_state") == "following" -> "none"
                                    hadPending -> "none"           // cancelled a pending request
                                    it.optBoolean("is_private") -> "pending_sent"
                                    else -> "following"
                                })
                            }
                        } catch (e: Exception) { Toasts.show(ErrorText.of(e)) }
                    }
                }
            }
        },
    )
}
