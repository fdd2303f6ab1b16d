/*
 * Suspending wrapper that passes its username and all four state holders straight to loadProfile,
 * doing nothing before or after.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

suspend fun profileLoadEffect(username: String, posts: SnapshotStateList<FeedPost>, errorState: MutableState<String>, userState: MutableState<JSONObject?>, lockedState: MutableState<Boolean>) {
    loadProfile(username, posts, errorState, userState, lockedState)
}
