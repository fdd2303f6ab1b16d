/*
 * NewStoryScreen holds all of the story state: the clips, the current index, a "camera" or
 * "preview" screen string, the running Recording, flash, toast and publishing. It passes that
 * state into the free functions that drive the camera. A capture writes a story_<millis> file into
 * the cache, and its callback calls addClip, which appends the clip and switches to the preview.
 * startVideo and stopVideo pair through the shared recording state: stop only asks the Recording
 * to end, and the clip arrives later through the Finalize event. publishStory uploads the clips in
 * list order and stops at the first failure, which comes back as a toast.
 */
package com.zalveria.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.video.AudioConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.zalveria.app.data.Api
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import androidx.compose.ui.graphics.vector.ImageVector


/**
 * FEATURE_CAMERA_ANY is true for a front, back or external camera alike.
 */
private fun hasCamera(context: Context) = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/**
 * Used for CAMERA once at first composition and for RECORD_AUDIO afresh each time a recording
 * starts.
 */
private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** A new clip joins the list and is previewed. */
private fun addClip(clip: Clip, clips: SnapshotStateList<Clip>, current: MutableIntState, screen: MutableState<String>) {
    clips.add(clip)
    // The newest clip becomes current: after the third capture current is 2.
    current.intValue = clips.lastIndex
    screen.value = "preview"
}

/** A photo into the cache, with the flash if it is on. */
internal fun takePhoto(
    controller: LifecycleCameraController,
    context: Context,
    flash: MutableState<Boolean>,
    clips: SnapshotStateList<Clip>,
    toast: MutableState<String>,
    current: MutableIntState,
    screen: MutableState<String>,
) {
    // The flash toggle only changes state, so its value is applied here, just before each capture.
    controller.imageCaptureFlashMode = if (flash.value) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
    // The photo goes to the app's cache directory, named by the capture time in milliseconds.
    val file = File(context.cacheDir, "story_${System.currentTimeMillis()}.jpg")
    try {
        // Both callbacks run on the main executor, so their writes to the Compose state happen on
        // the main thread.
        controller.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                // false marks the clip as a picture; the file exists only once this callback
                // fires.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) =
                    addClip(Clip(Uri.fromFile(file), false), clips, current, screen)

                // The toast clears itself after 2.5 seconds through the screen's toast effect.
                override fun onError(e: ImageCaptureException) { toast.value = "عکس گرفته نشد." }
            },
        )
    } catch (_: IllegalStateException) {
        // The camera is not initialized (no camera, or no permission).
        toast.value = "عکس گرفته نشد: دوربین در دسترس نیست."
    }
}

/** Starts recording a video into the cache (with sound when it is allowed); the clip joins when it ends. */
@SuppressLint("MissingPermission")
internal fun startVideo(
    context: Context,
    controller: LifecycleCameraController,
    recording: MutableState<Recording?>,
    clips: SnapshotStateList<Clip>,
    toast: MutableState<String>,
    current: MutableIntState,
    screen: MutableState<String>,
) {
    // Same cache naming as photos, with an .mp4 extension.
    val file = File(context.cacheDir, "story_${System.currentTimeMillis()}.mp4")
    try {
        // The returned Recording is kept so that stopVideo can end it, and the shutter turns red
        // while it is non-null.
        recording.value = controller.startRecording(
            FileOutputOptions.Builder(file).build(),
            AudioConfig.create(granted(context, Manifest.permission.RECORD_AUDIO)),
            ContextCompat.getMainExecutor(context),
        ) { event ->
            if (event is VideoRecordEvent.Finalize) {
                // Finalize is the recording's last event, sent on success and on error alike; only
                // then is the file complete.
                if (event.hasError()) toast.value = "ویدیو ضبط نشد."
                else addClip(Clip(Uri.fromFile(file), true), clips, current, screen)
            }
        }
    } catch (_: IllegalStateException) {
        // Same cause as in takePhoto: the controller cannot record without a bound camera.
        toast.value = "ویدیو ضبط نشد: دوربین در دسترس نیست."
    }
}

/** Ends the recording, if one runs; its clip joins through startVideo's listener. */
internal fun stopVideo(recording: MutableState<Recording?>) {
    // Clearing the state right away turns the shutter white again before Finalize arrives.
    recording.value?.stop()
    recording.value = null
}

/** Uploads the clips one story each, in order; null when all went, else the failure's text. */
internal suspend fun publishStory(context: Context, clips: List<Clip>): String? {
    // Uploads run one after another; when a later clip fails, the earlier ones are already
    // published, and the clip list is not changed here.
    for (clip in clips) {
        // Each upload carries a type field of "video" or "image" and the clip's uri as the file
        // part.
        val r = Api.upload(context, "stories", listOf("type" to if (clip.video) "video" else "image"), listOf("file" to clip.uri))
        if (!r.ok) return error(r)
    }
    return null
}

/**
 * The story camera (Screen.NewStory): a short tap on the shutter takes a photo, a hold records a video;
 * flash and flip; the clips previewed and paged, then published. The camera is released on leave.
 */
@Composable
internal fun NewStoryScreen(nav: Nav) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // CameraX refuses to start (throws) where it has no camera implementation: the screen opens without one.
    val controller = remember {
        // A failed constructor gives a null controller. Every later use checks for null, so the
        // screen still shows its message and close button.
        runCatching { LifecycleCameraController(context) }.getOrNull()
            ?.apply { setEnabledUseCases(CameraController.IMAGE_CAPTURE or CameraController.VIDEO_CAPTURE) }
    }
    // Worked out once: the screen counts as having a camera only when a controller exists and the
    // device reports one.
    val camera = remember { controller != null && hasCamera(context) }
    val allowed = remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }
    val flash = remember { mutableStateOf(false) }
    val clips = remember { mutableStateListOf<Clip>() }
    val toast = remember { mutableStateOf("") }
    val current = remember { mutableIntStateOf(0) }
    // The value is "camera" or "preview"; the preview is shown only while clips exist.
    val screen = remember { mutableStateOf("camera") }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val publishing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Both permissions are asked for together, but only the camera answer sets allowed. A refused
    // microphone only makes startVideo record without sound.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        allowed.value = it[Manifest.permission.CAMERA] == true
    }
    LaunchedEffect(Unit) {
        // The permission is asked for once on entry, and only on a device with a camera.
        if (camera && !allowed.value) ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }
    // Keyed on allowed, so granting the permission reruns this block and binds the camera. The
    // effect from CameraUnbindEffect runs when the keys change or the screen leaves.
    DisposableEffect(controller, allowed.value) {
        // With no controller there is nothing to bind or release.
        if (controller == null) return@DisposableEffect onDispose {}
        if (camera && allowed.value) controller.bindToLifecycle(owner)
        CameraUnbindEffect(controller)
    }
    // Keyed on the text: a new message restarts the 2.5 s timer, and clearing the toast to empty
    // ends the loop.
    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) { delay(2500); toast.value = "" }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (screen.value == "preview" && clips.isNotEmpty()) {
            // The index is clamped to the list, so a stale current of 3 with two clips shows clip
            // 1.
            val index = current.intValue.coerceIn(0, clips.lastIndex)
            Box(
                Modifier.fillMaxSize().semantics { contentDescription = "پیش‌نمایش" }
                    .pointerInput(clips) { detectTapGestures(onTap = TapPageSwitcher(clips, this, current)) },
            ) { ClipView(clips[index], Modifier.fillMaxSize()) }
            // index + 1 makes the counter one-based: index 1 of three clips reads 2 of 3.
            Text(
                "${fa(index + 1)} از ${fa(clips.size)}", Modifier.align(Alignment.TopCenter).padding(16.dp),
                color = Color.White, fontWeight = FontWeight.Bold,
            )
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Going back to the camera keeps the clips, so more can be added before
                // publishing.
                PillButton("دوربین", { screen.value = "camera" }, ghost = true)
                PillButton(if (publishing.value) "در حال انتشار…" else "انتشار استوری", {
                    // The publishing flag turns a second tap during an upload into a no-op.
                    if (!publishing.value) {
                        publishing.value = true
                        scope.launch {
                            // toList copies the clips, so the upload works on the list as it was
                            // at the tap.
                            val failed = publishStory(context, clips.toList())
                            publishing.value = false
                            // On success the screen closes; on failure it stays open with the
                            // error text as a toast.
                            if (failed == null) nav.back() else toast.value = failed
                        }
                    }
                })
            }
        } else {
            // The live preview needs all three: a camera, the permission and a controller.
            if (camera && allowed.value && controller != null) {
                AndroidView({ ctx -> PreviewView(ctx).apply { this.controller = controller } }, Modifier.fillMaxSize())
            } else {
                // A missing camera takes priority over a missing permission in the message shown.
                Text(
                    if (!camera) "دوربینی روی این دستگاه پیدا نشد." else "برای گرفتن استوری، اجازهٔ دوربین لازم است.",
                    Modifier.align(Alignment.Center).padding(32.dp), color = Color.White, textAlign = TextAlign.Center,
                )
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CameraButton(Ico.close, "بستن") { nav.back() }
                Box(Modifier.weight(1f))
                // The icon is gold while the flash is on; the new value takes effect at the next
                // photo.
                CameraButton(Ico.sparkle, if (flash.value) "فلش روشن" else "فلش خاموش", if (flash.value) Palette.gold else Color.White) {
                    flash.value = !flash.value
                }
                CameraButton(Ico.flip, "چرخش دوربین") {
                    // The selector toggles between the default back and front cameras; any other
                    // selector goes to the back one.
                    if (controller != null) controller.cameraSelector =
                        if (controller.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) CameraSelector.DEFAULT_FRONT_CAMERA
                        else CameraSelector.DEFAULT_BACK_CAMERA
                }
            }
            Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The preview button appears once a clip exists and shows how many there are.
                if (clips.isNotEmpty()) PillButton("پیش‌نمایش (${fa(clips.size)})", { screen.value = "preview" }, Modifier.padding(bottom = 12.dp))
                Box(
                    Modifier.size(78.dp).border(4.dp, Color.White, CircleShape).padding(8.dp)
                        .background(if (recording.value != null) Palette.rope else Color.White, CircleShape)
                        .semantics { contentDescription = "شاتر" }
                        .pointerInput(controller) {
                            // Without a controller or camera, a tap only shows a toast. Otherwise
                            // each gesture in turn goes to handleTapGesture with all the capture
                            // state; a missing permission surfaces there as the not-available
                            // toast from the capture functions.
                            if (controller == null || !camera) detectTapGestures { toast.value = "دوربین در دسترس نیست." }
                            else awaitEachGesture { handleTapGesture(controller, context, flash, clips, toast, current, screen, recording) }
                        },
                )
                Text("برای عکس بزن، برای ویدیو نگه دار", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Drawn last in the Box, so the toast sits above both the camera and the preview.
        if (toast.value.isNotEmpty()) {
            Text(
                toast.value,
                Modifier.align(Alignment.TopCenter).padding(top = 72.dp).background(Color(0xCC333333), RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
            )
        }
    }
}

@Composable
private fun CameraButton(icon: ImageVector, label: String, tint: Color = Color.White, onClick: () -> Unit) {
    // onClickLabel gives accessibility services the same label as the icon's description.
    Box(Modifier.size(48.dp).clickable(onClickLabel = label, onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(26.dp))
    }
}
