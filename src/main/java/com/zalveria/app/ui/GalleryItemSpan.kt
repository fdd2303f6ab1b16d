package com.zalveria.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Span of a full-width gallery grid item (all four columns).
private class GalleryItemSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan {
        // Fills the row only while the grid has four columns; change both together.
        return GridItemSpan(4)
    }
}
