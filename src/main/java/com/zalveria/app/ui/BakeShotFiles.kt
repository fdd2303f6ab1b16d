/*
 * Bakes each shot that has no remoteId into a Uri, keeping list order.
 */
package com.zalveria.app.ui

import android.content.Context
import android.net.Uri

internal class BakeShotFiles(
    private val shots: List<Shot>,
    private val context: Context,
    private val ratio: Float,
) {
    /**
     * Failed bakes are dropped; the index passed is the shot's position in the full list.
     */
    suspend operator fun invoke(): List<Uri> = shots.mapIndexedNotNull { i, s ->
        if (s.remoteId != null) null else runCatching { bake(context, s, ratio, i) }.getOrNull()
    }
}
