/*
 * Renders a text field as a lazy list item, bound both ways to a query state the caller owns.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Search field at the top of the foods list
internal class FoodsSearchItem(
    private val query: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Item() {
        // Each edit writes query.value, so any composable reading that state recomposes with the
        // new text. The white rounded background is passed to SoftField as its modifier.
        SoftField(query.value, { query.value = it }, "🔍 نام غذا… (مثلاً برنج، سیب)", Modifier.background(Color.White, RoundedCornerShape(16.dp)))
    }
}
