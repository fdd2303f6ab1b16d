// TEMPORARY until area B (feed, post card) lands: a minimal PostCard and parsePost with the
// signatures that ExploreItemContent calls, and copies of area B's FeedPost and OpenPostAction.
// Delete this whole file at the merge with area B.
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun PostCard(
    post: FeedPost,
    onDelete: () -> Unit,
    onClick: () -> Unit,
    onClickShare: () -> Unit,
    onClickLike: (FeedPost) -> Unit,
    onClickComment: (FeedPost) -> Unit,
    imageBlend: String,
) {
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp)) {
        Text(post.name, color = Palette.ink)
        Text(post.body, Modifier.clickable(onClick = onClick), color = Palette.ink)
        Row {
            Icon(Ico.heart, "پسندیدن", Modifier.clickable { onClickLike(post) })
            Icon(Ico.comment, "نظرها", Modifier.clickable { onClickComment(post) })
            Icon(Ico.share, "اشتراک‌گذاری", Modifier.clickable(onClick = onClickShare))
        }
    }
}
