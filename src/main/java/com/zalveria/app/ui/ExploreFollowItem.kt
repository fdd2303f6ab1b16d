/*
 * Shows a people row's follow button and routes its taps to follow.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Follow button for a people result row. */
@Composable
internal fun ExploreFollowItem(
    row: JSONObject,
    results: SnapshotStateList<JSONObject>,
    scope: CoroutineScope
) {
    // A missing follow_state reads as "none"; a tap hands follow the row, the results list and the
    // scope.
    FollowButton(row.optString("follow_state", "none"), { follow(scope, results, row) })
}
