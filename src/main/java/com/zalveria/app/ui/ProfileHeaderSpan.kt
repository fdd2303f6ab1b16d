/*
 * Makes a grid item span every column of its line, so it stands alone there.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

object ProfileHeaderSpan : (LazyGridItemSpanScope) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan) }
