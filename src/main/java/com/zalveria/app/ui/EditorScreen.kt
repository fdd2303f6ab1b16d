/*
 * Runs a three-step post composer whose step index chooses among GalleryStep, EditStep and
 * CaptionStep, while EditorScreen owns all state and passes states or plain values down. Each
 * picked shot carries its own crop, zoom and filter, which the edit step changes by replacing the
 * shot at its index in the shared list; the frame ratio is shared by every shot. Publishing bakes
 * every shot to a file, adds the caption, the optional poll and question fields and the room id,
 * uploads them in one request, and on success switches to the feed tab. Choosing text-only clears
 * the shots and jumps to the caption step, from which back returns to the gallery.
 */
package com.zalveria.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zalveria.app.data.Api
import kotlinx.coroutines.launch

/**
 * Indexed by step, 0 to 2. Step stays in range because at step 2 the header action publishes
 * instead of advancing, and back never goes below 0.
 */
private val STEP_TITLES = listOf("عکس‌ها", "ویرایش", "نوشته")

/**
 * The new-post editor (Screen.NewPost, and Screen.Editor for a room): pick shots from the gallery,
 * crop and filter each one, write the caption and stickers, then publish and go to the feed.
 */
@Composable
internal fun EditorScreen(nav: Nav, roomId: Int?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 0 is the gallery, 1 the crop and filter step, 2 the caption.
    val step = remember { mutableIntStateOf(0) }
    val shots = remember { mutableStateListOf<Shot>() }
    // Index of the shot in the preview or editor; removals can leave it past the end, so users of
    // it clamp it.
    val current = remember { mutableIntStateOf(0) }
    // False keeps at most one shot, and picking a tile replaces it; true lets tiles be added and
    // removed.
    val multi = remember { mutableStateOf(false) }
    // Frame width over height for every shot; 0 means each shot keeps its own ratio, as frameRatio
    // resolves it.
    val ratio = remember { mutableFloatStateOf(1f) }
    val ratioMenu = remember { mutableStateOf(false) }
    val caption = remember { mutableStateOf("") }
    val pollOn = remember { mutableStateOf(false) }
    val pollQuestion = remember { mutableStateOf("") }
    val optionA = remember { mutableStateOf("") }
    val optionB = remember { mutableStateOf("") }
    val questionOn = remember { mutableStateOf(false) }
    val question = remember { mutableStateOf("") }
    // True from the share tap until the upload returns; it disables the share button and shows the
    // loading row.
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }

    fun publish() {
        // Repeated taps during an upload are ignored, so one post is created.
        if (busy.value) return
        busy.value = true
        failure.value = null
        scope.launch {
            // shots.toList() takes a plain copy at this moment, so every shot is baked with the
            // ratio current at the tap.
            val files = BakeShotFiles(shots.toList(), context, ratio.floatValue)()
            val fields = buildList {
                // The caption is always sent, trimmed, even when empty.
                add("body" to caption.value.trim())
                // Poll fields are sent only while the poll card is on; text typed into it before
                // it was turned off is not sent.
                if (pollOn.value) {
                    add("poll_question" to pollQuestion.value.trim())
                    add("poll_option_a" to optionA.value.trim())
                    add("poll_option_b" to optionB.value.trim())
                }
                if (questionOn.value) add("question" to question.value.trim())
                // Present only when the editor was opened for a room.
                roomId?.let { add("room_id" to it.toString()) }
            }
            // Every baked file goes under the same images[] field name, one part per shot, in the
            // order of the shots list.
            val r = Api.upload(context, "posts", fields, files.map { "images[]" to it })
            // busy resets before the result is checked, so after a failure the share button is
            // enabled again for a retry.
            busy.value = false
            if (r.ok) nav.tab(Screen.Feed) else failure.value = error(r)
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // From step 1 or 2, back goes one step, except with no shots (a text-only post at step
            // 2), where it returns to the gallery so the empty edit step is skipped; at step 0 it
            // leaves the screen.
            Box(
                Modifier.size(44.dp).clickable(onClickLabel = "بستن") { if (step.intValue > 0) step.intValue = if (shots.isEmpty()) 0 else step.intValue - 1 else nav.pop() },
                contentAlignment = Alignment.Center,
            ) { Icon(if (step.intValue > 0) Ico.chevRight else Ico.close, null, tint = Palette.ink) }
            Text(STEP_TITLES[step.intValue], Modifier.weight(1f).padding(horizontal = 8.dp), color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
            val last = step.intValue == 2
            // Gallery and crop steps go on only with a shot; text-only posts start at the caption.
            val enabled = if (last) !busy.value else shots.isNotEmpty()
            Text(
                if (last) "اشتراک‌گذاری" else "بعدی",
                Modifier.clickable(enabled = enabled) { if (last) publish() else step.intValue++ }.padding(12.dp),
                color = if (enabled) IgBlue else Palette.inkMute, fontSize = 15.sp, fontWeight = FontWeight.Black,
            )
        }
        when (step.intValue) {
            // The last lambda is the text-only path: it drops any picked shots and jumps to the
            // caption, which the caption step allows without a shot.
            0 -> GalleryStep(shots, current, multi, ratio.floatValue, ratioMenu, { ratio.floatValue = it }) { shots.clear(); step.intValue = 2 }
            // Reached only with at least one shot, because the next button stays disabled while
            // the list is empty.
            1 -> EditStep(shots, current, ratio.floatValue)
            else -> CaptionStep(caption, pollOn, pollQuestion, optionA, optionB, questionOn, question, busy.value, failure.value)
        }
    }
}

@Composable
private fun GalleryStep(
    shots: SnapshotStateList<Shot>,
    current: MutableIntState,
    multi: MutableState<Boolean>,
    ratio: Float,
    ratioMenu: MutableState<Boolean>,
    onRatio: (Float) -> Unit,
    onTextOnly: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // From API level 33, photo access uses READ_MEDIA_IMAGES; older versions need
    // READ_EXTERNAL_STORAGE.
    val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    // Checked once on entry; afterwards only the permission dialog's answer changes it.
    val granted = remember { mutableStateOf(ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) }
    val gallery = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Keyed on granted, so a grant from the dialog loads the gallery at once, while a denial
    // leaves the grid empty.
    LaunchedEffect(granted.value) { if (granted.value) gallery.value = GalleryListLoader(context)() }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted.value = it }
    // The system picker returns chosen content without the read permission, and its picks go
    // through addPickedShots like a tapped tile.
    val system = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { addPickedShots(uris, shots, context, current, multi) }
    }
    // Single mode swaps the one shot; multi mode adds or removes a tile's shot.
    val onToggle: (Uri) -> Unit = { uri ->
        val at = shots.indexOfFirst { it.uri == uri }
        if (multi.value && at >= 0) {
            // Multi mode with a chosen tile removes that shot, then clamps current to the new
            // range, e.g. 3 shots with current 2, one removed, gives current 1; with none left it
            // becomes 0.
            shots.removeAt(at)
            current.intValue = current.intValue.coerceAtMost(shots.lastIndex).coerceAtLeast(0)
        } else if (at < 0) scope.launch {
            // Single mode clears first, so the list keeps exactly the newly picked shot.
            if (!multi.value) shots.clear()
            addPickedShots(listOf(uri), shots, context, current, multi)
        }
    }
    val onMulti = {
        multi.value = !multi.value
        // Back to single: only the shot in the preview stays.
        if (!multi.value && shots.size > 1) {
            // The shot in the preview is kept, the rest are dropped, and current is reset to 0 to
            // match.
            val keep = shots[current.intValue]
            shots.clear(); shots.add(keep); current.intValue = 0
        }
    }
    // Four tiles per row; the header, options and permission items use GalleryStepSpan.
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxSize()) {
        item(span = GalleryStepSpan) {
            // The preview writes a changed shot back by index, so the crop made here carries into
            // the edit step.
            with(GalleryStepItemContent(shots, current.intValue, ratio, { i, s -> shots[i] = s }, multi.value, onMulti, ratioMenu, onRatio, { current.intValue = it })) { Content() }
        }
        item(span = GalleryStepSpan) { GalleryStepOptions(onTextOnly) { system.launch("image/*") } }
        // The permission button shows only until access is granted.
        if (!granted.value) item(span = GalleryStepSpan) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                PillButton("اجازهٔ دسترسی به عکس‌ها", GalleryStepAskPermission { ask.launch(perm) })
            }
        }
        // One tile per gallery image, indexed into the loaded list.
        items(gallery.value.size) { idx -> with(GalleryStepItem(gallery.value, shots, onToggle, multi.value)) { invoke(idx) } }
    }
}

@Composable
private fun EditStep(shots: MutableList<Shot>, current: MutableIntState, ratio: Float) {
    // Clamped because current can lag behind removals; shots is non-empty here, since the edit
    // step is reached only with a shot.
    val i = current.intValue.coerceIn(0, shots.lastIndex)
    val s = shots[i]
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().background(Color(0xFF111111))) {
            // Each gesture replaces the shot at i with a changed copy, and the next composition
            // reads it back from shots.
            CroppedPhoto(shot = s, aspectRatio = ratio, active = true, onChange = { u -> shots[i] = u })
        }
        // The numbered tabs appear only with more than one shot; tapping one moves current and so
        // the editor.
        if (shots.size > 1) {
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                shots.indices.forEach { k ->
                    Text(
                        fa(k + 1),
                        Modifier.background(if (k == i) IgBlue else Palette.chalk, RoundedCornerShape(50))
                            .clickable { current.intValue = k }.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = if (k == i) Color.White else Palette.ink, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        LazyRow(Modifier.padding(vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One tile per filter entry, all applied to the shot at i.
            items(FILTERS.size) { k -> EditStepItem(shots, i, s, k, FILTERS) }
        }
    }
}

@Composable
private fun CaptionStep(
    caption: MutableState<String>,
    pollOn: MutableState<Boolean>,
    pollQuestion: MutableState<String>,
    optionA: MutableState<String>,
    optionB: MutableState<String>,
    questionOn: MutableState<Boolean>,
    question: MutableState<String>,
    busy: Boolean,
    failure: String?,
) {
    // Scrolls so the poll and question cards stay reachable above the keyboard.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(caption.value, { caption.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("توضیحی بنویس…") }, minLines = 3)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each add button hides once its card is open, so each card can be opened only once.
            if (!pollOn.value) PillButton("نظرسنجی", { pollOn.value = true }, ghost = true)
            if (!questionOn.value) PillButton("سؤال", { questionOn.value = true }, ghost = true)
        }
        if (pollOn.value) Card(color = Palette.chalk) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.poll, null, tint = Palette.pool, modifier = Modifier.size(20.dp))
                Text("نظرسنجی", Modifier.weight(1f).padding(horizontal = 8.dp), color = Palette.ink, fontWeight = FontWeight.Black)
                // Removing goes through ClearPollAction with the poll switch and its question
                // state.
                Text("حذف نظرسنجی", Modifier.clickable(onClick = ClearPollAction(pollOn, pollQuestion)), color = Palette.rope, fontSize = 13.sp)
            }
            OutlinedTextField(pollQuestion.value, PollQuestionSetter(pollQuestion), Modifier.fillMaxWidth(), placeholder = { Text("سؤال نظرسنجی") })
            OutlinedTextField(optionA.value, OptionASetter(optionA), Modifier.fillMaxWidth(), placeholder = { Text("گزینهٔ اول") })
            OutlinedTextField(optionB.value, OptionBSetter(optionB), Modifier.fillMaxWidth(), placeholder = { Text("گزینهٔ دوم") })
        }
        if (questionOn.value) Card(color = Palette.chalk) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.question, null, tint = Palette.pool, modifier = Modifier.size(20.dp))
                Text("سؤال", Modifier.weight(1f).padding(horizontal = 8.dp), color = Palette.ink, fontWeight = FontWeight.Black)
                Text("حذف سؤال", Modifier.clickable(onClick = ClearQuestionAction(questionOn, question)), color = Palette.rope, fontSize = 13.sp)
            }
            // The question text is sent only while questionOn is true.
            OutlinedTextField(question.value, QuestionSetter(question), Modifier.fillMaxWidth(), placeholder = { Text("از دنبال‌کننده‌ها بپرس…") })
        }
        // Shown while publishing, below the fields.
        if (busy) Loading()
        // The last upload error, cleared when publishing starts again.
        failure?.let { Text(it, color = Palette.rope, fontSize = 14.sp) }
    }
}
