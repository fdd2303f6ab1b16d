package com.zalveria.app.ui

import android.net.Uri

// A media item plus its edit state.
internal data class Shot(val uri: Uri, val remoteId: Int? = null, val filter: Int = 0, val bright: Float = 0f, val contrast: Float = 0f, val satur: Float = 0f, val warm: Float = 0f, val zoom: Float = 1f, val x: Float = 0f, val y: Float = 0f, val w: Int = 0, val h: Int = 0)
