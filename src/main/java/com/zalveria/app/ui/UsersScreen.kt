/*
 * Loads a users list from the API into a snapshot list and shows, in this order of precedence, an
 * error box, a loader, an empty state or a lazy list of rows. A reload counter keyed into the
 * effect refetches after a retry. BackendClient posts the follow actions and turns a refused
 * answer into an exception, whose text ErrorText picks for display. Toasts shows short messages
 * through an application context that UsersScreen stores on each composition, so nothing is shown
 * until a UsersScreen has been composed.
 */
package com.zalveria.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zalveria.app.data.Api
import org.json.JSONObject

/**
 * A users list: [kind] "followers" or "following" of [username], or "requests": the follow requests
 * that wait for the signed-in user.
 */
@Composable
internal fun UsersScreen(username: String, kind: String, nav: Nav, myUsername: String) {
    // Stored on every composition; until then Toasts.context stays null and Toasts.show does
    // nothing.
    Toasts.context = LocalContext.current.applicationContext
    // All four states are keyed on username and kind, so opening another list starts again from
    // empty, not loaded, no failure and a zero counter.
    val rows = remember(username, kind) { mutableStateListOf<JSONObject>() }
    val loaded = remember(username, kind) { mutableStateOf(false) }
    val failure = remember(username, kind) { mutableStateOf("") }
    val reload = remember(username, kind) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on reload.value, so incrementing it after an error reruns the fetch.
    LaunchedEffect(username, kind, reload.value) {
        // For "requests" the username is ignored and the signed-in user's requests are read; any
        // other kind is used as the last path segment after the encoded username.
        val r = Api.get(if (kind == "requests") "me/follow-requests" else "users/" + Uri.encode(username) + "/" + kind)
        // A failure leaves rows and loaded as they were; the non-empty failure text then wins in
        // the when below.
        if (!r.ok) { failure.value = error(r); return@LaunchedEffect }
        // Clearing first makes a refetch replace the list instead of appending to it.
        rows.clear()
        rows.addAll(objects(r.json?.optJSONArray("data")))
        // Set only on success, so after a first failure and a retry the loader shows until the
        // next answer.
        loaded.value = true
    }
    when {
        // The retry clears the message before bumping the counter; otherwise the error box would
        // stay in front of the new load.
        failure.value.isNotEmpty() -> ErrorBox(failure.value) { failure.value = ""; reload.value++ }
        !loaded.value -> Loading()
        rows.isEmpty() -> EmptyState("👥", if (kind == "requests") "درخواستی در انتظار نیست." else "کسی در این فهرست نیست.")
        else -> LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
            // Rows are keyed by username, so usernames must be distinct within one answer, as
            // LazyColumn requires distinct keys.
            items(rows.size, key = { rows[it].optString("username") }) { UsersItem(it, rows, nav, kind, username, myUsername, scope, rows) }
        }
    }
}

/** The follow calls of the users lists; each throws with the server's message when it fails. */
internal object BackendClient {
    /**
     * Posts with no body; any answer that is not ok becomes an exception carrying the server's
     * message.
     */
    private suspend fun send(path: String) {
        val r = Api.post(path)
        if (!r.ok) throw Exception(r.message())
    }

    /**
     * Each action only builds its path around the encoded username and shares the same failure
     * handling.
     */
    suspend fun acceptRequest(username: String) = send("me/follow-requests/" + Uri.encode(username) + "/accept")
    suspend fun rejectRequest(username: String) = send("me/follow-requests/" + Uri.encode(username) + "/reject")
    suspend fun removeFollower(username: String) = send("me/followers/" + Uri.encode(username) + "/remove")
    suspend fun toggleFollow(username: String) = send("users/" + Uri.encode(username) + "/follow")
}

/** Short messages at the bottom of the screen; the users list sets the context. */
internal object Toasts {
    @SuppressLint("StaticFieldLeak")
    var context: Context? = null

    /**
     * A no-op while no context has been stored.
     */
    fun show(text: String) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }
}

/** The text to show for a failed action. */
internal object ErrorText {
    /**
     * Falls back to a fixed text when the exception has no message.
     */
    fun of(e: Exception): String = e.message ?: "خطایی رخ داد."
}
