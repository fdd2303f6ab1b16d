/*
 * Pairs a media Uri with a flag telling whether it is a video.
 */
package com.zalveria.app.ui

import android.net.Uri

internal data class Clip(val uri: Uri, val video: Boolean)
