/*
 * Shows a profile edit form that loads the current user from me once, copies its fields into local
 * states, and hands those states to saveEditedProfile when save is pressed. Until the profile
 * loads, the screen shows either the loading indicator or the load error. After that, the same
 * failure state holds save errors. The busy flag blocks a second save while one runs and changes
 * the button text. saveEditedProfile gets the busy and failure states themselves rather than their
 * values. Picking an image only stores its Uri, which replaces the avatar preview.
 */
package com.zalveria.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalveria.app.data.Api
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Edits the signed-in user's profile, prefilled from GET me; saving (saveEditedProfile) calls
 * [onSaved] so the app root loads me again, then goes back.
 */
@Composable
internal fun EditProfileScreen(nav: Nav, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Non-null only after every field state below has been filled, and it alone decides whether
    // the form shows.
    val me = remember { mutableStateOf<JSONObject?>(null) }
    val name = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val isPrivate = remember { mutableStateOf(false) }
    val commentsOffPosts = remember { mutableStateOf(false) }
    val commentsOffStories = remember { mutableStateOf(false) }
    // Null keeps the server avatar; a picked content Uri replaces it in the preview.
    val newAvatar = remember { mutableStateOf<Uri?>(null) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf("") }
    // A cancelled picker returns null and leaves any earlier pick in place.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) newAvatar.value = it }
    // Keyed on Unit, so it runs once per entry to the screen and later recompositions never
    // overwrite the user's edits.
    LaunchedEffect(Unit) {
        val r = Api.get("me")
        val d = r.json?.optJSONObject("data")
        // Without a data object the error text is stored and me stays null, so the form never
        // shows and the error takes its place.
        if (d == null) { failure.value = error(r); return@LaunchedEffect }
        name.value = d.optString("name")
        username.value = d.optString("username")
        // optString turns a JSON null into the text "null", so an explicit null bio is mapped to
        // an empty field instead.
        bio.value = if (d.isNull("bio")) "" else d.optString("bio")
        isPrivate.value = d.optBoolean("is_private")
        commentsOffPosts.value = d.optBoolean("comments_off_posts")
        commentsOffStories.value = d.optBoolean("comments_off_stories")
        // Set last so the form first appears with all fields already filled.
        me.value = d
    }
    val d = me.value
    if (d == null) {
        // An empty failure with no profile means the load is still running.
        if (failure.value.isNotEmpty()) Text(failure.value, Modifier.padding(24.dp), color = Palette.rope) else Loading()
        return
    }
    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.fillMaxWidth().clickable { pick.launch("image/*") }, horizontalAlignment = Alignment.CenterHorizontally) {
            // The picked Uri, as text, takes precedence over the stored avatar URL.
            Avatar(newAvatar.value?.toString() ?: d.optString("avatar"), name.value, 96.dp, ring = Palette.pool)
            Text("تغییر عکس پروفایل", Modifier.padding(top = 6.dp), color = Palette.pool, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Label("نام")
        Field(name.value, { name.value = it }, "نام")
        Label("نام کاربری")
        // Trimmed on every keystroke, so leading and trailing spaces are dropped as typed, e.g. "
        // abc " becomes "abc", while a space typed at the end vanishes at once.
        Field(username.value, { username.value = it.trim() }, "نام کاربری")
        Label("بیو")
        Field(bio.value, { bio.value = it }, "درباره‌ات بنویس")
        SwitchRow("حساب خصوصی", isPrivate)
        SwitchRow("بستن نظرها روی پست‌ها", commentsOffPosts)
        SwitchRow("بستن نظرها روی استوری‌ها", commentsOffStories)
        if (failure.value.isNotEmpty()) Text(failure.value, color = Palette.rope, fontSize = 13.sp)
        // The label follows busy so the user sees the save is running.
        PillButton(if (busy.value) "در حال ذخیره…" else "ذخیره", {
            // Taps while a save runs are ignored, so a double tap sends one request.
            if (!busy.value) {
                busy.value = true
                // Clears the previous error so an old message does not stay above the button
                // during the new attempt.
                failure.value = ""
                // The scope comes from rememberCoroutineScope, so leaving the screen cancels a
                // save that is still running.
                scope.launch { saveEditedProfile(context, onSaved, nav, name, username, bio, isPrivate, commentsOffPosts, commentsOffStories, newAvatar, busy, failure) }
            }
        }, Modifier.fillMaxWidth().padding(top = 8.dp))
    }
}

/**
 * Muted bold caption placed above each text field.
 */
@Composable
private fun Label(text: String) {
    Text(text, color = Palette.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** A label with a switch; the whole row toggles [state]. */
@Composable
private fun SwitchRow(label: String, state: MutableState<Boolean>) {
    // toggleable makes the whole row the click target and exposes it as a toggle; the Switch gets
    // a null onCheckedChange, so it only mirrors the state and takes no clicks of its own.
    Row(
        Modifier.fillMaxWidth().toggleable(state.value) { state.value = it }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Palette.ink, fontSize = 14.sp)
        Switch(state.value, null, colors = SwitchDefaults.colors(checkedTrackColor = Palette.pool))
    }
}
