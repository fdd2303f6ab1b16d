/*
 * Draws a full-width rounded card with a three-colour gradient, a square plus-icon badge at the
 * start and a two-line label filling the rest of the row. Tapping anywhere on the card runs a
 * ChallengeOpenAction built from the given nav. Being an extension of LazyItemScope, it can only
 * be called from a lazy list item.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The "new challenge" card of a LazyColumn item; a tap opens the new-challenge screen.
 */
@Composable
internal fun LazyItemScope.ChallengesItemContent(nav: Nav) {
        // Modifier order matters here: clip comes before background so the gradient follows the
        // 22dp rounded corners, and clickable comes before padding so the 18dp padded border is
        // tappable too. The click handler is remembered with nav as key, so it is rebuilt only
        // when nav changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(
                    RoundedCornerShape(22.dp),
                )
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(
                                4287340031,
                            ),
                            Color(
                                4284177366,
                            ),
                            Color(
                                4279046688,
                            ),
                        ),
                    ),
                )
                .clickable(
                    onClick = remember(nav) { ChallengeOpenAction(nav = nav) },
                )
                .padding(
                    18.dp,
                ),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // Fixed 52dp badge behind the icon, clipped to 18dp corners before its fill is drawn
            // so the fill keeps that shape.
            Box(
                modifier = Modifier
                    .size(
                        52.dp,
                    )
                    .clip(
                        RoundedCornerShape(18.dp),
                    )
                    .background(
                        Color(
                            872415231,
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services, which rely on the texts beside it.
                Icon(Ico.plus, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
            }
            // weight(1f) gives this column all the row width left after the badge, and the 14dp
            // start padding keeps it apart from the badge.
            Column(Modifier.weight(1f).padding(start = 14.dp), Arrangement.Top, Alignment.Start) {
                // Bold headline line of the card.
                Text(
                    text = "ساخت چالش جدید",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                )
                // Smaller secondary line under the headline.
                Text(
                    text = "یک هدف بگذار و دوستانت را دعوت کن",
                    color = Color(3439329279),
                    fontSize = 12.sp,
                )
            }
        }
}
