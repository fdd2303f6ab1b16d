/*
 * Click handler that posts a follow request for one user and, when the server accepts it, reloads
 * that profile into the shared state holders.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zalveria.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The reload runs only on success; a failed request sets no error and leaves every state holder as
 * it was.
 */
class ProfileFollowAction(private val scope: CoroutineScope, private val username: String, private val posts: SnapshotStateList<FeedPost>, private val errorState: MutableState<String>, private val userState: MutableState<JSONObject?>, private val lockedState: MutableState<Boolean>) : () -> Unit { override fun invoke() { scope.launch { val r = Api.post("users/$username/follow"); if (r.ok) loadProfile(username, posts, errorState, userState, lockedState) } } }
