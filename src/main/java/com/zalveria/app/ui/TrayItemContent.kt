/*
 * Renders the tray item at the given index as a story bubble that opens that user's stories.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.TrayItemContent(
    items: List<TrayItem>,
    nav: Nav,
    index: Int,
) {
    val t = items[index]
    // The user's own item gets the fixed own-story label instead of its name, and also shows the
    // plus.
    val label = if (t.mine) "استوری تو" else t.name
    // Keyed on nav and t, so a changed item gets a new click action.
    val onOpen = remember(nav, t) { OpenStoriesAction(nav, t) }
    // Index is shifted by one, so tray item 0 is shown as 1, after the own-story bubble's 0.
    StoryBubble(
        label = label,
        avatar = t.avatar,
        name = t.name,
        seen = t.seen,
        plus = t.mine,
        index = index + 1,
        close = t.close,
        onClick = onOpen,
    )
}
