/*
 * Draws one story comment as a row in a lazy list, reading the avatar, name, time and body of the
 * item at the given index from its JSON fields.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class StoryCommentItem(private val items: List<JSONObject>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this throws.
        val c = items[index]
        Row(Modifier.padding(vertical = 6.dp)) {
            Avatar(c.optString("avatar"), c.optString("name"), size = 32.dp)
            Column(Modifier.padding(start = 8.dp)) {
                // A missing key reads as an empty string, so a comment without a time shows the
                // name followed by two spaces.
                Text(c.optString("name") + "  " + c.optString("time"),
                    color = Palette.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(c.optString("body"), color = Palette.ink, fontSize = 14.sp)
            }
        }
    }
}
