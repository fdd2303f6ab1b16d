/*
 * Declares the calls the UI makes to its host: starting, pausing, resuming and stopping tracking,
 * logging out, and handling web file-chooser requests.
 */
package com.zalveria.app.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

interface Host {
    fun startTracking(mode: String)
    fun pauseTracking()
    fun resumeTracking()
    fun stopTracking()
    fun logout()
    fun chooseFile(callback: ValueCallback<Array<Uri>?>, params: WebChromeClient.FileChooserParams): Boolean
}
