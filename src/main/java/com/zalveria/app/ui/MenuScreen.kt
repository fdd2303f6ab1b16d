/*
 * The menu tab is one LazyColumn: a profile card from MenuScreenItemContent, then MENU_ENTRIES
 * split into rows of three, an admin line only for admins, and a logout line last. Each entry
 * carries the Screen it opens through nav. profileAction pushes your own profile by username, so
 * it does nothing until me has loaded.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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

/** The menu's entries, (icon, label, screen), drawn three to a row. */
private val MENU_ENTRIES = listOf(
    Triple("🔖", "ذخیره‌شده‌ها", Screen.Saved),
    Triple("🪙", "کیف سکه", Screen.Wallet),
    Triple("🔔", "اعلان‌ها", Screen.Notifications),
    Triple("🏋️", "برنامه‌های تمرینی", Screen.Workout),
    Triple("🥗", "رژیم غذایی", Screen.Diet),
    Triple("🏆", "چالش‌های من", Screen.Challenges),
    Triple("🔥", "زنجیره", Screen.Streak),
    Triple("⚖️", "سلامت و وزن", Screen.Web("/health", "سلامت و وزن")),
    Triple("⚙️", "ویرایش پروفایل", Screen.EditProfile),
)

/** Opens your own profile; does nothing while me has not loaded. */
internal fun profileAction(nav: Nav, me: JSONObject?): () -> Unit = {
    if (me != null) nav.push(Screen.Profile(me.optString("username")))
}

/** The menu tab: your profile card, the grid of entries, the admin panel for admins, and logout. */
@Composable
internal fun MenuScreen(nav: Nav, host: Host, me: JSONObject?) {
    // The nine entries make three full rows; a count not divisible by three would leave a shorter
    // last row.
    val rows = MENU_ENTRIES.chunked(3)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { with(MenuScreenItemContent(nav, me)) { Content() } }
        // Each lazy item is one row of three; the row list and its index go to MenuRowContent.
        items(rows.size) { index -> MenuRowContent(rows, nav)(this, index) }
        // optBoolean gives false for a missing is_admin, and a null me makes the comparison false,
        // so the line stays hidden until me loads and says true.
        if (me?.optBoolean("is_admin") == true) item { MenuLine("🛡️", "پنل مدیریت", Palette.ink, MenuScreenAdminAction(nav)) }
        // The logout line calls host.logout directly and is drawn in the rope colour to stand
        // apart from the other lines.
        item { MenuLine("🚪", "خروج از حساب", Palette.rope, host::logout) }
    }
}

/** A full-width white row of an icon and a label. */
@Composable
private fun MenuLine(icon: String, label: String, color: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes the tap, not just the text.
    Row(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 20.sp)
        Text(label, Modifier.padding(start = 12.dp), color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
