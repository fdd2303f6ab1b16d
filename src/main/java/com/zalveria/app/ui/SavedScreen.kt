package com.zalveria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalveria.app.data.Api

/** The posts you saved, as a grid of rows of three; a tile opens its post. */
@Composable
internal fun SavedScreen(nav: Nav) {
    var rows by remember { mutableStateOf<List<List<FeedPost>>?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(tick) {
        val r = Api.get("saved")
        if (!r.ok) { failure = error(r); return@LaunchedEffect }
        failure = null
        rows = objects(r.json?.optJSONArray("data")).map { parsePost(it) }.chunked(3)
    }
    val list = rows
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when {
            failure != null -> item { ErrorBox(failure!!) { tick++ } }
            list == null -> item { Loading() }
            list.isEmpty() -> item { EmptyState("🔖", "هنوز پستی ذخیره نکرده‌ای.") }
            else -> items(
                list.size,
                key = { index -> list[index].first().id },
                contentType = SavedContentTypeLambda(SavedNullContentType, list),
            ) { index -> SavedPostRow(list, index, nav) }
        }
    }
}
