/*
 * Draws the user's profile card at the top of a lazy menu list from a nullable JSON user object:
 * avatar, name, @username, coin total and, when positive, the streak. The whole gradient row is
 * clickable and runs whatever profileAction builds from the same nav and user.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class MenuScreenItemContent(
    private val nav: Nav,
    private val me: JSONObject?,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(Palette.poolDark, Palette.pool)), RoundedCornerShape(22.dp))
                .clickable(onClick = profileAction(nav, me)).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar receives null, not an empty string, when me is null, while the name falls
            // back to empty text.
            Avatar(me?.optString("avatar"), me?.optString("name").orEmpty(), 60.dp, onColor = Color.White)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(me?.optString("name").orEmpty(), fontSize = 18.sp, fontWeight = FontWeight.Black, color = Color.White)
                // With no user this still shows a lone "@".
                Text("@" + me?.optString("username").orEmpty(), fontSize = 13.sp, color = Color(0xFFC2EEF1))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A null user shows 0 coins; optInt also gives 0 when the coins key is missing.
                Text("🪙 " + faGrouped(me?.optInt("coins") ?: 0), fontWeight = FontWeight.Black, color = Color.White)
                // Shown only for a streak above zero, so a missing key or null user hides the
                // line.
                if ((me?.optInt("streak") ?: 0) > 0)
                    Text("🔥 ${fa(me?.optInt("streak") ?: 0)} روز", fontSize = 12.sp, color = Color.White)
            }
        }
    }
}
