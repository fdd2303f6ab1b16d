package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalveria.app.BuildConfig
import com.zalveria.app.data.Api
import org.json.JSONArray
import org.json.JSONObject

// Small pieces that several screens share.

/** The text to show for a failed call: the server's message, else a generic one. */
fun error(r: Api.Result): String = r.message()

// ───── JSON ─────

/** The objects of this array in order; a null array gives an empty list and entries that are not objects are skipped. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** The same in the plain-call form: objects(arr). */
@JvmName("objectsOf") fun objects(arr: JSONArray?): List<JSONObject> = arr.objects()

// ───── Containers and states ─────

/** A white (or [color]) rounded block; its content stacks in a column inside a 16dp inset. */
@Composable
fun Card(modifier: Modifier = Modifier, color: Color = Color.White, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(color).padding(16.dp),
        content = content,
    )
}

/** A centred spinner for a list or a screen that is still loading. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), color = Palette.pool, strokeWidth = 3.dp)
    }
}

/** A big [icon] (an emoji or a character) over a line of [text], for a list with nothing in it. */
@Composable
fun EmptyState(icon: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = 40.sp, color = Palette.inkMute)
        Text(
            text, Modifier.padding(top = 10.dp), color = Palette.inkSoft, fontSize = 14.sp,
            lineHeight = 22.sp, textAlign = TextAlign.Center,
        )
    }
}

/** A failure [message] with a retry button that calls [onRetry]. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Palette.rope, fontSize = 14.sp, textAlign = TextAlign.Center)
        PillButton("تلاش مجدد", onRetry, Modifier.padding(top = 12.dp), ghost = true)
    }
}

// ───── Buttons ─────

/** A round-ended button: filled pool, or with [ghost] a pool outline on no fill. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, ghost: Boolean = false) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier.clip(shape)
            .then(if (ghost) Modifier.border(1.5.dp, Palette.pool, shape) else Modifier.background(Palette.pool))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (ghost) Palette.pool else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A compact button of white text on [color], for a row's actions. */
@Composable
fun SmallButton(text: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(10.dp)).background(color).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Follow, or the state of an earlier follow: [state] is a user's follow_state, "following",
 * "pending_sent" (a request to a private account waits), anything else (as "none") offers to follow.
 */
@Composable
fun FollowButton(state: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val (label, bg, fg) = when (state) {
        "following" -> Triple("دنبال می‌کنی", Palette.chalk, Palette.ink)
        "pending_sent" -> Triple("درخواست فرستاده شد", Palette.chalk, Palette.inkSoft)
        else -> Triple("دنبال کردن", Palette.pool, Color.White)
    }
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(bg).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** The same with the click as a trailing lambda: FollowButton(state) { ... }. */
@Composable
fun FollowButton(state: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    FollowButton(state, onClick, modifier)

// ───── People ─────

private val AVATAR_COLORS = listOf(Palette.pool, Palette.rope, Palette.gold, Palette.win, Palette.poolDark, Palette.inkSoft)

/** A relative url (starting with /) is on the site; blank and JSON's "null" give null. */
internal fun fullUrl(url: String?): String? = when {
    url.isNullOrBlank() || url == "null" -> null
    url.startsWith("/") -> BuildConfig.BASE_URL + url
    else -> url
}

/** The first letters of the first two words, kept apart by a zero-width non-joiner so Persian letters don't join. */
private fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("\u200c") { it.take(1) }
        .ifEmpty { "؟" }

/**
 * A round picture of [size]: the [url] where there is one, else the initials of [name] on a colour
 * chosen by the name. [ring] draws a ring around it; [onColor] is for an avatar on a coloured
 * background: the initials then show in that colour on a faint circle of it.
 */
@Composable
fun Avatar(
    url: String?,
    name: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    ring: Color = Color.Unspecified,
    onColor: Color = Color.Unspecified,
) {
    val pic = fullUrl(url)
    Box(
        modifier.size(size)
            .then(if (ring.isSpecified) Modifier.border(2.dp, ring, CircleShape).padding(4.dp) else Modifier),
    ) {
        val circle = Modifier.fillMaxSize().clip(CircleShape)
        if (pic != null) {
            AsyncImage(model = pic, contentDescription = name, modifier = circle.background(Palette.line), contentScale = ContentScale.Crop)
        } else {
            val bg = if (onColor.isSpecified) onColor.copy(alpha = 0.22f)
            else AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.size)]
            Box(circle.background(bg), contentAlignment = Alignment.Center) {
                Text(
                    initials(name), color = if (onColor.isSpecified) onColor else Color.White,
                    fontSize = (size.value * 0.36f).sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
        }
    }
}

/**
 * A person: avatar, name and @username, then [trailing] (e.g. a FollowButton). [onClick] makes the
 * whole row tappable, [onImageClick] the avatar alone.
 */
@Composable
fun UserRow(
    name: String,
    username: String,
    profilePic: String?,
    onClick: (() -> Unit)? = null,
    onImageClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(profilePic, name, 46.dp, if (onImageClick != null) Modifier.clickable(onClick = onImageClick) else Modifier)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(name, color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("@$username", color = Palette.inkMute, fontSize = 12.sp, maxLines = 1)
        }
        trailing()
    }
}

// ───── Rows of search results and lists ─────

/** A food (fields name, calories, unit: the serving that the calories are for) in a white row. */
@Composable
fun FoodRow(food: JSONObject) {
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(42.dp).background(Palette.goldSoft, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Icon(Ico.diet, null, Modifier.size(22.dp), tint = Palette.gold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(food.optString("name"), color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            val unit = food.optString("unit")
            if (unit.isNotBlank() && unit != "null") Text(fa(unit), color = Palette.inkMute, fontSize = 12.sp)
        }
        Text("${faGrouped(food.optInt("calories"))} کالری", color = Palette.rope, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A challenge (fields title, participants_count, days, and on your own ones progress.percent) in a
 * white row that calls [onClick].
 */
@Composable
fun ChallengeRow(challenge: JSONObject, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(42.dp).background(Palette.poolSoft, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Icon(Ico.trophy, null, Modifier.size(22.dp), tint = Palette.pool)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(challenge.optString("title"), color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${fa(challenge.optInt("participants_count"))} شرکت‌کننده · ${fa(challenge.optInt("days"))} روز",
                color = Palette.inkMute, fontSize = 12.sp,
            )
        }
        challenge.optJSONObject("progress")?.let { p ->
            Text("${fa(p.optInt("percent"))}٪", color = Palette.win, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A row of pill tabs: [tabs] are (key, label) pairs, the one whose key is [active] shows filled, and
 * a tap calls [onChange] with its key. The row scrolls sideways when the tabs don't fit.
 */
@Composable
fun PillTabs(tabs: List<Pair<String, String>>, active: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tabs.forEach { (key, label) ->
            val on = key == active
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(if (on) Palette.pool else Color.White)
                    .clickable { onChange(key) }.padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Color.White else Palette.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
