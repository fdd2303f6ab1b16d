package com.zalveria.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Spans all four columns of the grid. */
internal object GalleryStepSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * Keep this 4 in step with the grid's column count so the header fills one whole row.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(4)
}
