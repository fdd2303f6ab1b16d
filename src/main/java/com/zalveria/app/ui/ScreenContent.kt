package com.zalveria.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.zalveria.app.BuildConfig
import org.json.JSONObject

/**
 * The one router from a Screen to what draws it. invalidateMe asks the app root to load me again;
 * resetUnread clears the notifications badge.
 */
@Composable
internal fun ScreenContent(
    screen: Screen,
    nav: Nav,
    host: Host,
    me: JSONObject?,
    myUsername: String,
    invalidateMe: () -> Unit,
    resetUnread: () -> Unit,
) {
    when (screen) {
        Screen.Activity -> ActivityScreen(nav.refresh, host::startTracking, host::pauseTracking, host::resumeTracking, host::stopTracking) { nav.push(Screen.Post(it)) }
        Screen.Diet -> DietScreen(nav)
        Screen.Challenges -> ChallengesScreen(nav)
        is Screen.Challenge -> ChallengeScreen(nav, screen.slug)
        is Screen.Stories -> StoriesScreen(screen.username, nav, myUsername)
        Screen.NewStory -> NewStoryScreen(nav)
        Screen.Notifications -> NotificationsScreen(nav, resetUnread)
        Screen.Saved -> SavedScreen(nav)
        Screen.Menu -> MenuScreen(nav, host, me)
        Screen.Wallet -> WalletScreen(invalidateMe)
        Screen.Workout -> WorkoutScreen(nav)
        is Screen.WorkoutPlan -> WorkoutPlanScreen(nav, screen.id)
        is Screen.Profile -> ProfileScreen(screen.username, nav, myUsername)
        Screen.EditProfile -> EditProfileScreen(nav, invalidateMe)
        is Screen.Users -> UsersScreen(screen.username, screen.kind, nav, myUsername)
        Screen.Explore -> ExploreScreen(nav)
        is Screen.Tag -> TagScreen(screen.name, nav)
        Screen.Feed -> FeedScreen(nav, myUsername, invalidateMe)
        is Screen.Post -> PostScreen(nav, screen.id, myUsername)
        Screen.Streak -> StreakScreen(nav, invalidateMe)
        Screen.NewPost -> EditorScreen(nav, null)
        is Screen.Editor -> EditorScreen(nav, screen.roomId)
        // A screen that no in-app code draws opens its page of the site.
        else -> WebScreen(screen.webPath, nav, host)
    }
}

/** The site's page at BASE_URL + path; its file inputs go to Host.chooseFile and its tapped links through Nav.openLink. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun WebScreen(path: String, nav: Nav, host: Host) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // A link that opens an in-app screen is taken; any other one loads here.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val before = nav.stack.toList()
                        nav.openLink(request.url.toString())
                        return nav.stack.toList() != before
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>?>, params: FileChooserParams) =
                        host.chooseFile(callback, params)
                }
                loadUrl(BuildConfig.BASE_URL + path)
            }
        },
    )
}
