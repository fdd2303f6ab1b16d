package com.zalveria.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MyStoryItem(
    private val myUsername: String,
    private val nav: Nav,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Remembered per nav, so recomposition reuses the same click handler.
        val onNew = remember(nav) { OpenNewStoryAction(nav) }
        // The placeholder always sits at position 0, is marked seen, and falls back to the
        // username for its avatar.
        StoryBubble(
            name = "استوری تو",
            avatarUrl = null,
            tokenFallback = myUsername,
            seen = true,
            mine = true,
            position = 0,
            onClick = onNew,
        )
    }
}
