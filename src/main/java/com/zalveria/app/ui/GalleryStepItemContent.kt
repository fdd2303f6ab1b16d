/*
 * Draws the preview area of one gallery grid item: the selected shot, or a placeholder, with
 * overlay buttons for frame ratio, multi-select and paging. The class keeps no state of its own;
 * it reads the shots, index, ratio and multi flag it is given and reports every change through its
 * callbacks. The ratio menu's open flag is a MutableState owned by the caller; the toggle button
 * flips it and choosing an option clears it. Content is an extension on LazyGridItemScope, so it
 * can only be called from inside a lazy grid item.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Grid item of the gallery step: the preview of the current shot with its
 * aspect-ratio, multi-select and page controls.
 */
internal class GalleryStepItemContent(
    private val shots : List<Shot>                ,
    private val current: Int                      ,
    private val ratio  : Float                    ,
    private val onChange: (Int, Shot) -> Unit     ,
    private val multi  : Boolean                  ,
    private val onMulti: () -> Unit               ,
    private val ratioMenu: MutableState<Boolean>  ,
    private val onRatio: (Float) -> Unit          ,
    private val onCurrent: (Int) -> Unit          ,
) {

    /**
     * Everything sits in one Box, and later children draw over earlier ones, so the buttons, menu
     * and dots stay on top of the photo.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        /** ── Hero preview ── */
        Box(
            Modifier.fillMaxWidth().background(Color(0xFF111111)),
            contentAlignment = Alignment.TopStart
        ) {
            // getOrNull turns any out-of-range index into null instead of throwing. For example,
            // an empty list with current 0 shows the placeholder.
            val cur = shots.getOrNull(current)
            if (cur != null) {
                // The edited shot goes back with the index it was read from, so the caller can
                // replace that entry in its list.
                CroppedPhoto(
                    shot = cur,
                    aspectRatio = ratio,
                    active = true,
                    onChange = { u -> onChange(current, u) }
                )
            } else {
                // The square box keeps the preview at full width and a fixed height while no shot
                // is selected.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "یک عکس انتخاب کن" ,
                        color = Color.White.copy(alpha = 0.6f) ,
                        fontWeight = FontWeight.Bold ,
                    )
                }
            }

            // Aspect-ratio toggle — bottom start
            Box(
                Modifier.align(Alignment.BottomStart)
                    .padding(12.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xCC262626))
                    .clickable { ratioMenu.value = !ratioMenu.value },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Ico.grid ,
                    contentDescription = "قاب" ,
                    modifier = Modifier.size(18.dp) ,
                    tint = Color.White ,
                )
            }

            // Aspect-ratio menu, shown while ratioMenu is set
            if (ratioMenu.value) {
                // A bottom padding of 56dp is the toggle's 12dp padding plus its 36dp size, plus
                // 8dp more. The menu therefore opens just above the toggle button.
                Column(
                    Modifier.align(Alignment.BottomStart)
                        .padding(start = 12.dp, bottom = 56.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xE6262626)),
                    verticalArrangement = Arrangement.Top ,
                    horizontalAlignment = Alignment.Start ,
                ) {
                    // A ratio of 0f goes through onRatio like any other value; only CroppedPhoto
                    // decides how it is used.
                    val options = listOf(
                        0f to "اصلی",
                        1f to "۱:۱",
                        4f / 5f to "۴:۵",
                        1.7778f to "۱۶:۹"
                    )
                    // An option looks active only when its value is exactly equal to ratio. A
                    // ratio such as 16f/9f matches no entry, because 1.7778 is not the same float.
                    options.forEach { (r, label) ->
                        val isActive = (r == ratio)
                        Text(
                            label ,
                            modifier = Modifier
                                .clickable {
                                    // The new ratio is reported before the flag is cleared.
                                    // Clearing the flag recomposes this item without the menu.
                                    onRatio(r)
                                    ratioMenu.value = false
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            color = if (isActive) Color.White else Color.White.copy(alpha = 0.7f) ,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black ,
                        )
                    }
                }
            }

            // Multi-select toggle — bottom end
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .padding(12.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (multi) IgBlue else Color(0xCC262626))
                    .clickable { onMulti() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Ico.image ,
                    contentDescription = "انتخاب چندتایی" ,
                    modifier = Modifier.size(18.dp) ,
                    tint = Color.White ,
                )
            }

            // Page dots
            if (shots.size > 1) {
                // The dots appear only when there are two or more shots; with zero or one shot the
                // row is left out.
                Row(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp) ,
                    verticalAlignment = Alignment.Top ,
                ){
                    // The dot whose index equals current is drawn white; if current is out of
                    // range, none is. A tap only calls onCurrent, so the caller must pass a new
                    // current for the selection to move.
                    shots.forEachIndexed { i , _ ->
                        Box (
                            Modifier
                        .size(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (i == current) Color.White else Color(0x80FFFFFF))
                        .clickable { onCurrent(i) }
                        )
                    }
                }
            }
        }
    }
}
