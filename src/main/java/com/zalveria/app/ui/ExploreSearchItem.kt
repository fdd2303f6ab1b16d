/*
 * Draws the explore list's search bar as a rounded row holding a search icon, a text field bound
 * to the shared query state, and a trailing icon. Edits go through ExploreSearchTextChange into
 * query. Writing to query recomposes the field's value and decides whether the trailing icon
 * appears, and ExploreSearchDecoration reads the same state.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Search field item of the explore list: a single-line query input with a
 *  clear button that is shown while the query is not empty.
 */
@Composable
internal fun LazyItemScope.ExploreSearchItem(query: MutableState<String>) {
    // Padding before clip and background leaves a 12dp outer margin, while the later horizontal
    // padding insets the content inside the rounded chalk fill.
    Row(
        modifier = Modifier.padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.chalk).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = Ico.search, contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.inkMute)
        // weight(1f) lets the field take the width the icons leave, so the trailing icon stays at
        // the end.
        BasicTextField(
            value = query.value,
            onValueChange = ExploreSearchTextChange(query),
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 12.dp),
            textStyle = TextStyle(color = Palette.ink, fontSize = 15.sp),
            singleLine = true,
            decorationBox = ExploreSearchDecoration(query)
        )
        if (query.value.length > 0) {
            // Unlike the decorative search icon, this icon is clickable, so it has a content
            // description.
            Icon(imageVector = Ico.close, contentDescription = "پاک کردن", modifier = Modifier.size(18.dp).clickable(onClick = ExploreSearchClear(query)), tint = Palette.inkMute)
        }
    }
}
