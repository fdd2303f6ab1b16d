/*
 * Runs the whole app in one activity and is the Host the screens call into. onCreate sets up
 * Session and Push, sends any 401 from Api to logout, and uses the observable loggedIn flag to
 * choose between LoginScreen and AppRoot. Deep links from the first intent and from later intents
 * both go to Nav.openLink. Tracking requests become TrackerService commands, and a start first
 * asks for the location permissions, plus activity recognition and notification permissions on
 * newer Android. Web file choosers are sent to a system picker through one pending callback.
 */
package com.zalveria.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import com.zalveria.app.notify.PullWorker
import com.zalveria.app.notify.Push
import com.zalveria.app.tracking.TrackerHub
import com.zalveria.app.tracking.TrackerService
import com.zalveria.app.ui.AppRoot
import com.zalveria.app.ui.Host
import com.zalveria.app.ui.LoginScreen
import com.zalveria.app.ui.Nav
import com.zalveria.app.ui.Screen
import kotlinx.coroutines.launch

/** The app's one activity: login without a session, else the app root; the Host of the screens. */
class MainActivity : ComponentActivity(), Host {
    private val nav = Nav()
    /**
     * This is Compose state, so flipping it swaps LoginScreen and AppRoot inside setContent with
     * no other call, and logout also reads it to guard against running twice.
     */
    private var loggedIn by mutableStateOf(false)

    // The mode waits here while the permission dialog is up; tracking starts whatever the answer,
    // and TrackerService uses what was granted.
    private var startMode = "auto"
    private val trackingPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        TrackerService.send(this, TrackerService.ACTION_START, startMode)
    }

    /**
     * At most one WebView file chooser waits here, and filePicker's result answers it and then
     * clears it so the same callback is not answered again.
     */
    private var fileCallback: ValueCallback<Array<Uri>?>? = null
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Session is initialised before its token is read below and before any screen can call
        // Api.
        Session.init(this)
        Push.initFromCache(this)
        Api.onUnauthorized = { logout() }
        // A stored token keeps the user signed in, so push registration and the pull worker start
        // at once instead of waiting for LoginScreen.
        loggedIn = Session.token != null
        if (loggedIn) onSession()
        setContent {
            if (loggedIn) AppRoot(nav, this) else LoginScreen(onLoggedIn = { loggedIn = true; onSession() })
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first asks Nav to pop, and the activity finishes only when Nav reports nothing
            // to go back to.
            override fun handleOnBackPressed() { if (!nav.back()) finish() }
        })
        nav.openLink(intent?.data?.toString())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent current, so later reads of it see this link and
        // not the launch one.
        setIntent(intent)
        nav.openLink(intent.data?.toString())
    }

    private fun onSession() {
        Push.register(this)
        PullWorker.schedule(this)
    }

    override fun startTracking(mode: String) {
        // The permission callback has no other way to learn the mode, and a second call before the
        // dialog returns overwrites it.
        startMode = mode
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29, and POST_NOTIFICATIONS
        // only from API 33.
        if (Build.VERSION.SDK_INT >= 29) wanted += Manifest.permission.ACTIVITY_RECOGNITION
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        trackingPermissions.launch(wanted.toTypedArray())
    }

    override fun pauseTracking() = TrackerService.send(this, TrackerService.ACTION_PAUSE)
    override fun resumeTracking() = TrackerService.send(this, TrackerService.ACTION_RESUME)
    override fun stopTracking() = TrackerService.send(this, TrackerService.ACTION_STOP)

    override fun logout() {
        // A 401 met while logging out (the token is still sent once more) finds this done already.
        if (!loggedIn) return
        // The flag is flipped at once so the UI switches to LoginScreen immediately, while the
        // cleanup below runs later in the coroutine.
        loggedIn = false
        lifecycleScope.launch {
            // Push is unregistered before Session.clear, while the session still exists, and nav
            // returns to Feed so the next sign-in starts there.
            Push.unregister(this@MainActivity)
            Session.clear()
            PullWorker.cancel(this@MainActivity)
            if (TrackerHub.isActive) stopTracking()
            nav.tab(Screen.Feed)
        }
    }

    override fun chooseFile(callback: ValueCallback<Array<Uri>?>, params: WebChromeClient.FileChooserParams): Boolean {
        // A chooser that is still waiting is answered with null first, so the WebView is not left
        // waiting when a new one takes its place.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        return try {
            filePicker.launch(params.createIntent()); true
        } catch (_: Exception) {
            // If the picker intent cannot be launched, the callback is answered with null and
            // false is returned to the WebView.
            fileCallback = null; callback.onReceiveValue(null); false
        }
    }
}
