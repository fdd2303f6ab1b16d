package com.zalveria.app.ui

import android.content.Context
import android.net.Uri

internal class BakeShotFiles(
    private val list: List<Shot>,
    private val context: Context,
    private val r: Float,
) {
    /**
     * Skips remote shots and failed bakes; i keeps the original list index.
     */
    suspend operator fun invoke(): List<Uri> = list.mapIndexedNotNull { i, s ->
        if (s.remoteId != null) null else runCatching { bake(context, s, r, i) }.getOrNull()
    }
}
