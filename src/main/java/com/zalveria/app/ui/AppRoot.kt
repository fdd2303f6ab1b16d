/*
 * Builds the signed-in shell. AppTheme forces a light colour scheme and a right-to-left layout on
 * everything inside it. AppRoot fetches the current user with its streak and unread counters,
 * works out whether the current screen is full-screen, and passes all this with Nav and the Host
 * to AppRootContent. TopBar, BottomBar and CreateSheet draw the bars and the create sheet; they
 * read Nav.current to mark the active tab and send taps to Nav or to the lambdas passed in.
 * Bumping meTick refetches the user, and a single open flag drives the sheet and its four fixed
 * targets from CREATE_ITEMS.
 */
package com.zalveria.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import org.json.JSONObject

/** The app's colours and its right-to-left (Persian) layout. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only primary, secondary and background are set, and every other colour role keeps Material's
    // light defaults.
    MaterialTheme(colorScheme = lightColorScheme(primary = Palette.pool, secondary = Palette.rope, background = Palette.chalk)) {
        // Rtl is provided around all content, so start and end flip: padding(start) and
        // Arrangement run from the right edge.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}

/** The signed-in app: loads me (again whenever meTick moves) and lays out the bars, the screen and the create sheet. */
@Composable
fun AppRoot(nav: Nav, host: Host) = AppTheme {
    // These are remembered in AppRoot, so they survive recomposition but are dropped when AppRoot
    // leaves composition, as it does when loggedIn turns false.
    val me = remember { mutableStateOf<JSONObject?>(null) }
    val meTick = remember { mutableStateOf(0) }
    val streak = remember { mutableStateOf(0) }
    val unreadNotifications = remember { mutableStateOf(0) }
    val unreadMessages = remember { mutableStateOf(0) }
    val createOpen = remember { mutableStateOf(false) }
    // The effect is keyed on meTick, so it fetches once on entry and again after each increment; a
    // failed call or a missing data object returns early and leaves the old values showing.
    LaunchedEffect(meTick.value) {
        val d = Api.get("me").json?.optJSONObject("data") ?: return@LaunchedEffect
        me.value = d
        // optInt gives 0 for a missing field, so an absent counter shows as zero and no dot.
        streak.value = d.optInt("streak")
        unreadNotifications.value = d.optInt("unread_notifications")
        unreadMessages.value = d.optInt("unread_messages")
    }
    val screen = nav.current
    // Stories and Editor are matched by type because they carry data, while NewStory and NewPost
    // are matched by equality; every other screen gets false.
    val fullScreen = screen is Screen.Stories || screen == Screen.NewStory || screen == Screen.NewPost || screen is Screen.Editor
    // The trailing () invokes whatever AppRootContent(...) returns, and the username is an empty
    // string until me has loaded.
    AppRootContent(
        nav, fullScreen, screen, screen.isTab, streak, unreadNotifications, unreadMessages, host,
        me.value?.optString("username").orEmpty(), me, meTick, createOpen,
    )()
}

@Composable
private fun BarIcon(icon: ImageVector, label: String, dot: Boolean, tint: Color, onClick: () -> Unit) {
    // The 44dp touch target surrounds a 24dp icon.
    Box(Modifier.size(44.dp).clickable(onClickLabel = label, onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(24.dp))
        // padding(9.dp) comes before size(8.dp), so the dot is inset from the top-end corner,
        // which is top-left under Rtl.
        if (dot) Box(Modifier.align(Alignment.TopEnd).padding(9.dp).size(8.dp).background(Palette.rope, CircleShape))
    }
}

@Composable
internal fun TopBar(
    title: String,
    onFeed: Boolean,
    canBack: Boolean,
    onBack: () -> Unit,
    streak: Int,
    onStreak: () -> Unit,
    unreadNotifications: Boolean,
    onNotifications: () -> Unit,
    unreadMessages: Boolean,
    onMessages: () -> Unit,
    heroChrome: Boolean,
) {
    // Tabs get the coloured hero bar; inner screens a plain white one.
    val ink = if (heroChrome) Color.White else Palette.ink
    // The inner-screen background is a two-stop white gradient, so both branches hand a Brush to
    // background.
    Row(
        Modifier.fillMaxWidth().height(56.dp)
            .background(if (heroChrome) Brush.horizontalGradient(listOf(Palette.pool, Palette.poolDark)) else Brush.linearGradient(listOf(Color.White, Color.White)))
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In this right-to-left layout the right-pointing chevron serves as the back arrow.
        if (canBack) BarIcon(Ico.chevRight, "بازگشت", false, ink, onBack)
        // weight(1f) lets the title take the leftover width and pushes the streak and the icons to
        // the end; the feed gets a larger title.
        Text(
            title, Modifier.weight(1f).padding(horizontal = 8.dp), color = ink,
            fontSize = if (onFeed) 22.sp else 18.sp, fontWeight = FontWeight.Black, maxLines = 1,
        )
        Row(
            Modifier.clickable(onClickLabel = "زنجیره", onClick = onStreak).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flame turns gold only when the streak is above zero.
            Icon(Ico.flame, "زنجیره", tint = if (streak > 0) Palette.gold else ink, modifier = Modifier.size(22.dp))
            Text(fa(streak), color = ink, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp))
        }
        BarIcon(Ico.bell, "اعلان‌ها", unreadNotifications, ink, onNotifications)
        BarIcon(Ico.chat, "پیام‌ها", unreadMessages, ink, onMessages)
    }
}

@Composable
internal fun BottomBar(nav: Nav, onCreate: () -> Unit) {
    @Composable
    fun Tab(screen: Screen, icon: ImageVector, bold: ImageVector, label: String, onClick: () -> Unit) {
        // A tab is marked by equality with nav.current, so any other screen on top leaves no tab
        // marked.
        val on = nav.current == screen
        Column(
            Modifier.size(56.dp).clickable(onClickLabel = label, onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Icon(if (on) bold else icon, label, tint = if (on) Palette.pool else Palette.inkMute, modifier = Modifier.size(24.dp))
            Text(label, fontSize = 10.sp, color = if (on) Palette.pool else Palette.inkMute)
        }
    }
    Row(
        Modifier.fillMaxWidth().height(64.dp).background(Color.White),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically,
    ) {
        Tab(Screen.Feed, Ico.home, Ico.homeBold, "خانه") { nav.tab(Screen.Feed) }
        Tab(Screen.Explore, Ico.explore, Ico.exploreBold, "کاوش") { nav.tab(Screen.Explore) }
        // The middle button is not a tab: it calls onCreate to open the sheet and never changes
        // Nav.
        Box(
            Modifier.size(48.dp).background(Palette.pool, RoundedCornerShape(16.dp)).clickable(onClickLabel = "ساختن", onClick = onCreate),
            contentAlignment = Alignment.Center,
        ) { Icon(Ico.plus, "ساختن", tint = Color.White) }
        // The activity tab takes TabActivityAction(nav) as its action instead of a lambda calling
        // nav.tab.
        Tab(Screen.Activity, Ico.activity, Ico.activityBold, "فعالیت", TabActivityAction(nav))
        // The same icon is passed for both states, so only the tint shows that this tab is
        // selected.
        Tab(Screen.Messages, Ico.chat, Ico.chat, "پیام‌ها") { nav.tab(Screen.Messages) }
        Tab(Screen.Menu, Ico.grid, Ico.gridBold, "منو") { nav.tab(Screen.Menu) }
    }
}

/**
 * The four targets are read in order, and CreateSheet's chunked(2) turns them into two rows of
 * two; a fifth item would sit alone in a third row.
 */
private val CREATE_ITEMS = listOf(
    CreateItem("پست جدید", "عکس، متن یا نظرسنجی", Ico.image, listOf(Palette.pool, Palette.poolDark), Screen.NewPost),
    CreateItem("استوری", "عکس یا ویدیوی ۲۴ ساعته", Ico.story, listOf(Palette.rope, Palette.gold), Screen.NewStory),
    CreateItem("فعالیت", "شروع ثبت پیاده‌روی و دویدن", Ico.activity, listOf(Palette.win, Palette.pool), Screen.Activity),
    CreateItem("چالش", "یک چالش تازه بساز", Ico.trophy, listOf(Palette.gold, Palette.rope), Screen.NewChallenge),
)

/** The create button's sheet: a 2x2 grid of targets that pop in one after another. */
@Composable
internal fun CreateSheet(open: Boolean, onDismiss: () -> Unit, onPick: (Screen) -> Unit) {
    // The scrim and the sheet are two AnimatedVisibility blocks on the same flag: the scrim fades
    // while the sheet slides, and a tap on the scrim calls onDismiss.
    AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxSize().background(Color(0x88000000)).clickable(onClick = onDismiss))
    }
    AnimatedVisibility(
        open,
        enter = slideInVertically(initialOffsetY = CreateSheetEnterOffset),
        exit = slideOutVertically(targetOffsetY = CreateSheetExitOffset),
    ) {
        // BottomCenter pins the sheet to the bottom of the full-size box.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(
                Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    // Taps on the sheet itself must not reach the scrim below.
                    .clickable(onClick = CreateSheetNoOp)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("چه چیزی می‌سازی؟", color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                // row and col come from chunked(2), so item i sits at row i/2, column i%2; for
                // example Activity is at row 1, column 0, and both numbers go to playAppear.
                CREATE_ITEMS.chunked(2).forEachIndexed { row, pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        pair.forEachIndexed { col, item ->
                            val appear = remember { Animatable(0f) }
                            // The effect is keyed on open, so it restarts each time the sheet
                            // opens or closes.
                            LaunchedEffect(open) { playAppear(appear, row, col) }
                            // The scale is 0.6 + 0.4 × appear: 0.6 at 0, 0.8 at 0.5 and full size
                            // at 1, and weight(1f) splits the row evenly between the pair.
                            Column(
                                Modifier.weight(1f).scale(0.6f + 0.4f * appear.value)
                                    .background(Brush.linearGradient(item.colors), RoundedCornerShape(20.dp))
                                    .clickable(onClickLabel = item.title, onClick = CreateItemPick(onPick, item))
                                    .padding(16.dp),
                            ) {
                                // The description is null because the title text just below names
                                // the card.
                                Icon(item.icon, null, tint = Color.White, modifier = Modifier.size(28.dp))
                                Text(item.title, color = Color.White, fontWeight = FontWeight.Black, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp))
                                Text(item.sub, color = Color.White, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
