package com.zalveria.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Placeholder shown in the profile grid when there are no posts. */
@Composable
internal fun LazyGridItemScope.ProfileScreenEmptyStateItem(
    isMe: Boolean,
) {
            // The message depends on isMe: the owner's own profile reads differently from anyone
            // else's.
            EmptyState(
                "📸",
                if (isMe) "هنوز پستی نگذاشته‌ای." else "هنوز پستی ندارد.",
            )
        
}
