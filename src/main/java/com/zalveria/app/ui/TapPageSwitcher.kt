package com.zalveria.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap on the left half moves to the next clip, anywhere else to the previous one.
internal class TapPageSwitcher(
    private val clips: SnapshotStateList<Clip>,
    private val pointerInputScope: PointerInputScope,
    private val current: MutableIntState
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        // With zero or one clip there is nowhere to move, so taps are ignored.
        if (clips.size > 1) {
            val leftHalf = offset.x < pointerInputScope.size.width / 2f
            // Adding size - 1 steps back one without going negative: size 3, current 0 gives (0 +
            // 2) % 3 = 2.
            current.intValue = (current.intValue + if (leftHalf) 1 else clips.size - 1) % clips.size
        }
    }
}
