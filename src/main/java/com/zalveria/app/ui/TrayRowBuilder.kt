/*
 * Builds the story tray's lazy row: an own-story bubble comes first when no tray item is the
 * user's, followed by one row per tray item.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TrayRowBuilder(
    private val tray: SnapshotStateList<TrayItem>,
    private val myUsername: String,
    private val nav: Nav,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Checked on each build, so the extra bubble is dropped once the tray holds an item marked
        // mine.
        if (!tray.any { it.mine }) {
            lazyRow.item { MyStoryItem(myUsername, nav) }
        }
        // Row keys come from usernames through TrayKey, and every row gets a null content type.
        lazyRow.items(
            count = tray.size,
            key = ItemKeyLambda(TrayKey, tray),
            contentType = ItemTypeLambda(tray),
            itemContent = { TrayItemContent(tray, nav, it) },
        )
    }
}
