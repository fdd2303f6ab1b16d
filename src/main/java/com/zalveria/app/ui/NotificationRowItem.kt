/*
 * Draws one notification-settings row inside a lazy list as a rounded gradient card holding
 * FlameBadge, a two-line text column and a switch. The constructor's on flag drives both the badge
 * and the switch's checked state. Each switch change goes to a RemindToggleHandler built from
 * scope and remind. Content must be called with a LazyItemScope receiver.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * on is read only at construction, so the switch shows a new position only after the row is built
 * again with a changed value.
 */
internal class NotificationRowItem(
    private val on: Boolean,
    private val scope: CoroutineScope,
    private val remind: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding before clip leaves 6dp of space outside the card, while the later 14dp padding
        // sits inside the gradient.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    brush = Brush.linearGradient(
                        listOf(Color(0xFFFFF7ED), Color.White)
                    )
                )
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FlameBadge(on, 40)
            // weight(1f) gives the text column the width left over after the badge and switch,
            // which pushes the switch to the end.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "یادآورهای انگیزشی",
                    color = Palette.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    "تمرین، رژیم، وزن\u200cکشی و زنجیره روزهای فعال",
                    color = Palette.inkMute,
                    fontSize = 11.sp
                )
            }
            Switch(
                checked = on,
                onCheckedChange = RemindToggleHandler(scope, remind),
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.pool)
            )
        }
    }
}
