/*
 * Builds the diet screen as one lazy column: the plans section loaded from diet/plans, a heading,
 * then the food search section added by foodsList. Plans reload whenever nav.refresh or the local
 * tick changes. The retry button clears the result to bring back the loading row and bumps tick to
 * refetch. The food query lives here and is passed as state into foodsList along with the latest
 * foods result, so the search field and its results read the same value. SoftField is a standalone
 * single-line text field that draws its placeholder under the input while the value is empty.
 */
package com.zalveria.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import org.json.JSONObject

/** Screen.Diet: the user's diet plans (a plan opens Screen.DietPlan), then the food search. */
@Composable
internal fun DietScreen(nav: Nav) {
    // Null means a fetch is in flight; a non-null result is either ok, with JSON, or an error
    // shown with a retry.
    val plans = remember { mutableStateOf<Api.Result?>(null) }
    // Changed only by the retry button; because it keys the effect below, each increment refetches
    // the plans even when nav.refresh has not changed.
    val tick = remember { mutableStateOf(0) }
    // A change of either key cancels the running fetch and starts a new one.
    LaunchedEffect(nav.refresh, tick.value) { plans.value = Api.get("diet/plans") }
    val query = remember { mutableStateOf("") }
    val foods = remember { mutableStateOf<Api.Result?>(null) }
    // A blank query shows no foods; each edit starts a new search and drops the one before.
    LaunchedEffect(query.value) {
        // Cleared first so results of an earlier query never show under new text; with a non-blank
        // query this shows the loading row until the response arrives.
        foods.value = null
        val q = query.value.trim()
        // Uri.encode escapes spaces and non-ASCII letters so the URL stays valid, e.g. "brown
        // rice" is sent as foods?q=brown%20rice.
        if (q.isNotEmpty()) foods.value = Api.get("foods?q=" + Uri.encode(q))
    }
    LazyColumn(
        Modifier.fillMaxSize().background(Palette.chalk),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val r = plans.value
        when {
            r == null -> item { Loading() }
            // Retry resets to null first so the loading row replaces the error at once, then
            // tick++ restarts the fetch effect.
            !r.ok -> item { ErrorBox(error(r)) { plans.value = null; tick.value++ } }
            else -> {
                // A missing data array reaches objects as null from optJSONArray.
                val list = objects(r.json?.optJSONArray("data"))
                // With an empty list only the empty-state row appears, and items below adds zero
                // rows.
                if (list.isEmpty()) item { EmptyState("🥗", "هنوز برنامهٔ غذایی نداری.") }
                val content = DietItemContent(list, nav)
                items(list.size) { index -> with(content) { Item(index) } }
            }
        }
        item {
            Text("جستجوی غذا", Modifier.padding(top = 8.dp), color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Called inside the LazyColumn scope so the search field and food rows scroll in the same
        // list as the plans.
        foodsList(query, foods.value)
    }
}

/** The foods container: the search field, then the results of [query] as FoodRow rows. */
internal fun LazyListScope.foodsList(query: MutableState<String>, result: Api.Result?) {
    val search = FoodsSearchItem(query)
    item { with(search) { Item() } }
    // For a blank or whitespace-only query only the search field shows, matching the effect in
    // DietScreen, which never searches then, so no loading row is left waiting.
    if (query.value.isBlank()) return
    when {
        result == null -> item { Loading() }
        // Shown as small text without a retry; editing the query starts a new search.
        !result.ok -> item { Text(error(result), color = Palette.rope, fontSize = 13.sp) }
        else -> {
            val list = objects(result.json?.optJSONArray("data"))
            if (list.isEmpty()) item { EmptyState("🍽️", "غذایی با این نام پیدا نشد.") }
            items(list) { FoodRow(it) }
        }
    }
}

/** A one-line text field on a soft background (given by [modifier]) that shows [placeholder] while empty. */
@Composable
internal fun SoftField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    BasicTextField(
        value, onChange, modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(color = Palette.ink, fontSize = 14.sp),
        cursorBrush = SolidColor(Palette.pool),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                // Drawn before inner() so the cursor and typed text sit on top; it disappears with
                // the first character.
                if (value.isEmpty()) Text(placeholder, color = Palette.inkMute, fontSize = 14.sp)
                inner()
            }
        },
    )
}
