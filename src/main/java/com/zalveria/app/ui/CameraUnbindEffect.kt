/*
 * Unbinds the camera controller when Compose disposes the effect that returned this result.
 */
package com.zalveria.app.ui

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult

internal class CameraUnbindEffect(private val controller: LifecycleCameraController) : DisposableEffectResult {
    override fun dispose() { controller.unbind() }
}
