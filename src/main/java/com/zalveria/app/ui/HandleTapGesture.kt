package com.zalveria.app.ui

import android.content.Context
import androidx.camera.video.Recording
import androidx.camera.view.LifecycleCameraController
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// A release within 280 ms takes a photo; holding longer records video until the pointer is lifted.
internal suspend fun AwaitPointerEventScope.handleTapGesture(
    controller: LifecycleCameraController,
    context: Context,
    flash: MutableState<Boolean>,
    clips: SnapshotStateList<Clip>,
    toast: MutableState<String>,
    current: MutableIntState,
    screen: MutableState<String>,
    recording: MutableState<Recording?>
) {
    // Gesture timing starts from the first down event; earlier pointer activity is ignored.
    awaitFirstDown()
    // A null result means the 280 ms limit ran out or the gesture was cancelled; both start
    // recording.
    val up = withTimeoutOrNull(280L) { waitForUpOrCancellation() }
    if (up != null) takePhoto(controller, context, flash, clips, toast, current, screen)
    else {
        startVideo(context, controller, recording, clips, toast, current, screen)
        // Blocks until the pointer lifts or is cancelled; stopVideo runs in either case, and also
        // when the gesture's coroutine is cancelled while waiting.
        try { waitForUpOrCancellation() } finally { stopVideo(recording) }
    }
}
