/*
 * The notifications screen loads on entry and again whenever tick changes. It keeps the list, the
 * reminders flag and any failure in remembered state. A successful load fills the list and the
 * flag. Only then is notifications/read posted, and resetUnread runs only if that post succeeds.
 * saveReminder posts the flag as the enabled field of a JSON body.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalveria.app.data.Api
import org.json.JSONObject

/** Saves the motivational reminders setting (on or off). */
suspend fun Boolean.saveReminder(): Api.Result =
    Api.post("notifications/reminders", JSONObject().put("enabled", this))

/**
 * The notifications list under the reminders header. Once the list has loaded, all are marked read
 * and the bell's unread count is cleared through [resetUnread].
 */
@Composable
internal fun NotificationsScreen(nav: Nav, resetUnread: () -> Unit) {
    val scope = rememberCoroutineScope()
    val remind = remember { mutableStateOf(false) }
    // null means not loaded yet, which keeps it apart from an empty list that loaded.
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // ErrorBox's retry bumps tick, which cancels any running load and starts this one again.
    LaunchedEffect(tick) {
        val r = Api.get("notifications")
        // A failed load leaves the earlier items and reminders flag as they were.
        if (!r.ok) { failure = error(r); return@LaunchedEffect }
        failure = null
        // A missing reminders field, or a missing body, counts as off.
        remind.value = r.json?.optBoolean("reminders") ?: false
        items = objects(r.json?.optJSONArray("data"))
        // Clearing the bell waits until the server accepts the mark-read call.
        if (Api.post("notifications/read").ok) resetUnread()
    }
    // A local copy lets the branches below treat the list as non-null once it has been checked.
    val list = items
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        item { with(NotificationRowItem(remind.value, scope, remind)) { Content() } }
        when {
            // The failure is checked first, so an error replaces even a list that loaded before.
            failure != null -> item { ErrorBox(failure!!) { tick++ } }
            list == null -> item { Loading() }
            list.isEmpty() -> item { EmptyState("🔔", "هنوز اعلانی نداری.") }
            else -> items(
                list.size,
                key = { index -> list[index].optInt("id") },
                contentType = NotificationContentTypeLambda(NotificationsNullContentType, list),
            ) { index -> with(NotificationItemContent(list, nav)) { NotificationItem(index) } }
        }
    }
}
