/*
 * Stateless factory creating a fresh VideoView for each given Context.
 */
package com.zalveria.app.ui

import android.content.Context
import android.widget.VideoView

internal object VideoViewFactory : Function1<Context, VideoView> {
    override fun invoke(ctx: Context): VideoView = VideoView(ctx)
}
