/*
 * Renders one notification from a JSON list as a tappable row, with an avatar or type-based badge
 * on the left and the text with a relative time beside it. The composable extends LazyItemScope,
 * so a lazy list item block calls it with an index into items. Tapping runs
 * OpenNotificationAction, built from nav and that notification's object.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// One row of the notification list.
class NotificationItemContent(
    private val items: List<JSONObject>,
    private val nav: Nav
) {
    @Composable
    fun LazyItemScope.NotificationItem(index: Int) {
        // The index must lie within items, or this lookup throws.
        val n = items[index]
        // A missing or non-object "actor" yields null, which selects the badge branch below.
        val actor = n.optJSONObject("actor")
        val type = n.optString("type")
        // Clickable comes before padding, so the tap area includes the vertical padding, while the
        // background is applied after it and tints only the inner area.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenNotificationAction(nav, n))
                .padding(vertical = 10.dp)
                .background(
                    if (n.optBoolean("read")) {
                        // Read rows get no highlight. A missing "read" counts as unread, because
                        // optBoolean defaults to false.
                        Color.Transparent
                    } else {
                        Palette.poolSoft.copy(alpha = 0.5f)
                    },
                    RoundedCornerShape(12.dp)
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (actor != null) {
                Avatar(actor.optString("avatar"), actor.optString("name"), 44.dp)
            } else {
                // Notifications without an actor get an icon chosen by their type.
                val bg = when (type) {
                    "reward" -> Brush.linearGradient(listOf(Color(0xFFFFCB2E), Color(0xFFF08A00)))
                    "motivation" -> Brush.linearGradient(listOf(Color(0xFFFFB347), Palette.rope))
                    else -> Brush.linearGradient(listOf(Palette.goldSoft, Palette.goldSoft))
                }
                // The badge is 44dp, like the avatar, so rows line up whichever branch runs.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(bg),
                    contentAlignment = Alignment.Center
                ) {
                    // "motivation" gets a flame icon and "reward" a gift, and any other or missing
                    // type shows a bell.
                    when (type) {
                        "motivation" -> Icon(Ico.flame, null, Modifier.size(22.dp), tint = Color.White)
                        "reward" -> Text("🎁", fontSize = 20.sp)
                        else -> Text("🔔")
                    }
                }
            }
            // weight(1f) gives the text column all the width left after the 44dp leading element.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(n.optString("text"), color = Palette.ink, fontSize = 14.sp, lineHeight = 22.sp)
                Text(timeAgo(n.optString("created_at")), color = Palette.inkMute, fontSize = 11.sp)
            }
        }
    }
}
