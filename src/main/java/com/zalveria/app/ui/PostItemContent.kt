/*
 * Renders one comment from a list of JSON objects as a rounded white card with avatar, bold name,
 * relative time and body text. The class holds the list and the navigator, and its operator invoke
 * draws the entry at a given index from inside a lazy list item. Tapping the avatar hands the
 * comment's user object to openProfile, which pushes a profile screen.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class PostItemContent(
    private val items: List<JSONObject>,
    private val nav: Nav
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val c = items[index]
        // A comment without a "user" object gives null here, so the name shows empty and openProfile
        // receives null.
        val u = c.optJSONObject("user")
        Row(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            // When the user object exists but lacks a key, optString yields an empty string rather
            // than null.
            Avatar(u?.optString("avatar"), u?.optString("name") ?: "", 36.dp,
                Modifier.clickable { openProfile(nav, u) })
            Column(modifier = Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(u?.optString("name") ?: "", color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The two leading spaces set the time apart from the name; a missing
                    // created_at reaches timeAgo as an empty string.
                    Text("  " + timeAgo(c.optString("created_at")), color = Palette.inkMute, fontSize = 11.sp)
                }
                Text(c.optString("body"), color = Palette.ink, fontSize = 14.sp, lineHeight = 22.sp)
            }
        }
    }
}

/** The commenter's profile (the push that ExploreOpenProfile makes, for a user object that may be missing). */
private fun openProfile(nav: Nav, u: JSONObject?) {
    // With no user object, the push still happens, with an empty username.
    nav.push(Screen.Profile(u?.optString("username").orEmpty()))
}
