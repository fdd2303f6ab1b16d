/*
 * Shows the user's own story bubble, always marked seen with a plus, which opens the new-story
 * screen when tapped.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MyStoryItem(
    myUsername: String,
    nav: Nav,
) {
    // Remembered per nav, so recomposition reuses one click action until nav changes.
    val onNew = remember(nav) { OpenNewStoryAction(nav) }
    // Index 0 comes before the tray rows, which are numbered from 1.
    StoryBubble(
        label = "استوری تو",
        avatar = null,
        name = myUsername,
        seen = true,
        plus = true,
        index = 0,
        onClick = onNew,
    )
}
