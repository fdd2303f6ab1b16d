package com.zalveria.app.ui

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.roundToInt

/** The editor's accent (selection rings and pick-order badges). */
internal val IgBlue = Color(0xFF0095F6)

/**
 * The filters of the edit step, by name; each one's ops are pairs of an adjustment and its amount
 * ("bright" and "warm" add, "contrast" and "sat" scale), null for none.
 */
internal val FILTERS: List<Pair<String, List<Any>?>> = listOf(
    "عادی" to null,
    "روشن" to listOf("bright", 0.12f),
    "گرم" to listOf("warm", 0.12f),
    "سرد" to listOf("warm", -0.12f),
    "سیاه‌وسفید" to listOf("sat", 0f),
    "پرکنتراست" to listOf("contrast", 1.3f, "sat", 1.2f),
)

/** A 4x5 colour matrix that applies [ops] in order. */
internal fun filterMatrix(ops: List<Any>): FloatArray {
    val m = android.graphics.ColorMatrix()
    ops.chunked(2).forEach { (op, v) ->
        val a = (v as Number).toFloat()
        val step = android.graphics.ColorMatrix()
        when (op) {
            "sat" -> step.setSaturation(a)
            "bright" -> step.set(floatArrayOf(1f, 0f, 0f, 0f, a * 255, 0f, 1f, 0f, 0f, a * 255, 0f, 0f, 1f, 0f, a * 255, 0f, 0f, 0f, 1f, 0f))
            "warm" -> step.set(floatArrayOf(1f, 0f, 0f, 0f, a * 255, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, -a * 255, 0f, 0f, 0f, 1f, 0f))
            "contrast" -> { val t = 128f * (1 - a); step.set(floatArrayOf(a, 0f, 0f, 0f, t, 0f, a, 0f, 0f, t, 0f, 0f, a, 0f, t, 0f, 0f, 0f, 1f, 0f)) }
        }
        m.postConcat(step)
    }
    return m.array
}

/** The colour filter of a filter's ops; none for null. */
internal fun colorFilterOf(ops: List<Any>?): ColorFilter? =
    ops?.let { ColorFilter.colorMatrix(ColorMatrix(filterMatrix(it))) }

/** The frame's width over height: the chosen ratio, or with 0 ("original") the shot's own. */
internal fun frameRatio(shot: Shot, ratio: Float): Float =
    if (ratio > 0f) ratio else if (shot.w > 0 && shot.h > 0) shot.w.toFloat() / shot.h else 1f

/**
 * The shot filling a frame of [aspectRatio] with its filter, zoomed by zoom and moved by x, y
 * (fractions of the frame); while [active], pinches and drags report the changed shot.
 */
@Composable
internal fun CroppedPhoto(shot: Shot, aspectRatio: Float, active: Boolean, onChange: (Shot) -> Unit) {
    val latest by rememberUpdatedState(shot)
    val report by rememberUpdatedState(onChange)
    Box(
        Modifier.fillMaxWidth().aspectRatio(frameRatio(shot, aspectRatio)).clipToBounds()
            .then(if (active) Modifier.pointerInput(Unit) {
                detectTransformGestures { _, pan, zoom, _ ->
                    val s = latest
                    val z = (s.zoom * zoom).coerceIn(1f, 4f)
                    val lim = (z - 1f) / 2f
                    report(s.copy(zoom = z, x = (s.x + pan.x / size.width).coerceIn(-lim, lim), y = (s.y + pan.y / size.height).coerceIn(-lim, lim)))
                }
            } else Modifier),
    ) {
        AsyncImage(
            model = shot.uri, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = shot.zoom; scaleY = shot.zoom
                translationX = shot.x * size.width; translationY = shot.y * size.height
            },
            contentScale = ContentScale.Crop, colorFilter = colorFilterOf(FILTERS.getOrNull(shot.filter)?.second),
        )
    }
}

/** The device's images, newest first (empty without the read permission); an ids-only query, run on the caller's thread. */
internal suspend fun loadGallery(context: Context): List<Uri> = run {
    val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    runCatching {
        context.contentResolver.query(base, arrayOf(MediaStore.Images.Media._ID), null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
            buildList { while (c.moveToNext()) add(ContentUris.withAppendedId(base, c.getLong(0))) }
        }
    }.getOrNull().orEmpty()
}

/** A new shot of [uri] with the image's size. */
internal suspend fun shotFor(context: Context, uri: Uri): Shot = withContext(Dispatchers.IO) {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) } }
    Shot(uri, w = o.outWidth.coerceAtLeast(0), h = o.outHeight.coerceAtLeast(0))
}

/**
 * Renders shot [s] as CroppedPhoto shows it in a frame of [r] (its crop, zoom, offset and filter)
 * to a JPEG in the cache; [i] names the file.
 */
internal suspend fun bake(context: Context, s: Shot, r: Float, i: Int): Uri = withContext(Dispatchers.IO) {
    val src = context.contentResolver.openInputStream(s.uri)!!.use { BitmapFactory.decodeStream(it) }!!
    val a = frameRatio(s.copy(w = src.width, h = src.height), r)
    val outW = minOf(1080, src.width)
    val outH = (outW / a).roundToInt().coerceAtLeast(1)
    val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
    val cover = maxOf(outW.toFloat() / src.width, outH.toFloat() / src.height) * s.zoom
    val m = Matrix().apply {
        postTranslate(-src.width / 2f, -src.height / 2f)
        postScale(cover, cover)
        postTranslate(outW / 2f + s.x * outW, outH / 2f + s.y * outH)
    }
    val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    FILTERS.getOrNull(s.filter)?.second?.let { paint.colorFilter = ColorMatrixColorFilter(filterMatrix(it)) }
    Canvas(out).drawBitmap(src, m, paint)
    val f = File(context.cacheDir, "post_${System.currentTimeMillis()}_$i.jpg")
    f.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    Uri.fromFile(f)
}
