/*
 * Binds PillTabs to a shared tab state so that a tap stores the chosen key.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The result-type tab row under the search field. */
@Composable
internal fun LazyItemScope.ExploreTabsItem(tab: MutableState<String>) {
    // Each pair maps a key stored in tab to its display label, and list order sets the order of
    // the tabs.
    val tabs = listOf("people" to "افراد", "tags" to "هشتگ", "posts" to "پست‌ها", "challenges" to "چالش‌ها", "foods" to "غذاها")
    PillTabs(tabs = tabs, active = tab.value, onChange = { tab.value = it }, modifier = Modifier.padding(horizontal = 12.dp))
}
