/*
 * Runs loadGallery with the stored context whenever the loader is invoked.
 */
package com.zalveria.app.ui

import android.content.Context

internal class GalleryListLoader(private val context: Context) {
    suspend operator fun invoke() = loadGallery(context)
}
