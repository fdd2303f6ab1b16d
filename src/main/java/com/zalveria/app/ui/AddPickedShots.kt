package com.zalveria.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun addPickedShots(
    uris: List<Uri>,
    shots: SnapshotStateList<Shot>,
    context: Context,
    current: MutableIntState,
    multi: MutableState<Boolean>,
) {
    // At most 10 shots; URIs that are already picked are skipped.
    for (u in uris) {
        if (shots.size >= 10) break
        if (shots.any { it.uri == u }) continue
        shots.add(shotFor(context, u))
    }
    // Selects the last shot even if nothing new was added.
    if (shots.isNotEmpty()) current.intValue = shots.lastIndex
    // Counts picked URIs, not added shots, and never resets the flag.
    if (uris.size > 1) multi.value = true
}
