package com.zalveria.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import com.zalveria.app.tracking.TrackerHub
import com.zalveria.app.ui.Nav
import com.zalveria.app.ui.ViewTracker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** The backend stand-in (stubs/server.py) in a process of its own, with fresh state for each start. */
object Stub {
    private var process: Process? = null
    var url = ""
    /** The requests the stand-in has answered, as "POST auth/login". */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** (Re)starts the stand-in alone: its state, and so every token it gave, starts anew. */
    fun serve() {
        stop()
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .apply { environment()["STUB_OTP"] = "12345"; environment()["STUB_LOG"] = "1" }.start()
        val line = BufferedReader(InputStreamReader(p.inputStream)).readLine() ?: error("stand-in did not start")
        log.clear()
        Thread { p.errorStream.bufferedReader().forEachLine { l ->
            Regex("\"(\\w+) /api/v1/(\\S+) HTTP").find(l)?.let { log += it.groupValues[1] + " " + it.groupValues[2] }
        } }.apply { isDaemon = true }.start()
        process = p
        url = "http://127.0.0.1:" + line.substringAfter("listening on ").trim()
        System.setProperty("zalveria.api", url)
    }

    /** A fresh stand-in and an app that starts signed out. */
    fun start() {
        // The app's view batches go out from one process-wide loop every 5 s of wall time: one that the
        // last test queued would reach this stand-in under no token or the last one, and its 401 would
        // sign this test's app out. Emptied before the API points here.
        (ViewTracker::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(ViewTracker) as MutableMap<*, *>).clear()
        serve()
        // Animations off, as a device's developer options set them: transitions end at once and an
        // endless one (a spinner) can't keep the main looper busy for ever.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The app's singletons outlive one test in Robolectric's sandbox: start each test signed out.
        Session::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Session, null)
        Session::class.java.getDeclaredField("token").apply { isAccessible = true }.set(Session, null)
        TrackerHub::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(TrackerHub, null)
        Api.onUnauthorized = null
        freshUiDispatchers()
        for ((c, f) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance"))
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        // A device creates the manifest's providers (here androidx.startup's, which starts WorkManager);
        // Robolectric leaves that to its host.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zalveria.app.androidx-startup")
    }

    /**
     * Compose's main-thread dispatchers live as long as the thread, which Robolectric keeps across
     * tests while it empties the looper between them: a dispatch that was pending then is lost, and
     * the dispatcher, still marked as waiting for it, never posts again. Each test gets them ready.
     * The same holds for the main thread's Choreographer: Robolectric clears its frame state before
     * it empties the looper, so a frame that another thread asks for in between (an answer of the
     * last test's app) stays scheduled for ever, and no window of this test is ever laid out.
     */
    private fun freshUiDispatchers() {
        val c = AndroidUiDispatcher::class.java
        (c.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            c.getDeclaredField(f).apply { isAccessible = true }.setBoolean(main, false)
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(main.choreographer, false)
        main.dispatch(AndroidUiDispatcher.Main, Runnable {})
    }

    fun stop() { process?.destroy(); process?.waitFor(); process = null }

    /** Signs in through the API as the app would, keeping the token in the app's Session. */
    fun signIn(login: String = "sara", password: String = "secret123") {
        Session.init(RuntimeEnvironment.getApplication())
        val r = runBlocking { Api.post("auth/login", JSONObject().put("login", login).put("password", password)) }
        Session.save(r.json!!.getString("token"))
    }
}

/** Starts the app as its launcher icon or a link ([link], e.g. /posts/1) would. */
fun launch(link: String? = null): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(link?.let(Uri::parse))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { shown = it }
}

private var shown: Activity? = null

/** The app's navigation, as MainActivity holds it. */
val MainActivity.nav get() = MainActivity::class.java.getDeclaredField("nav").apply { isAccessible = true }.get(this) as Nav

/** The site path that the web screen on show loaded last (BASE_URL left off), or null where none shows. */
fun MainActivity.webPath(): String? {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)?.let { shadowOf(it).lastLoadedUrl?.removePrefix(BuildConfig.BASE_URL) }
}

@OptIn(ExperimentalComposeUiApi::class)
/** Runs the main looper (and so Compose's frames) until [done] holds, while IO threads answer. */
fun waitFor(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Compose hears of state written outside a composition through a loop that it starts once
        // a process, on the first test's looper; ui-test's idling sends the notices itself, so do the same.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A device measures and lays out as it draws, which nothing does here: without this a lazy
        // list keeps the items of its first measure.
        shown?.let { a -> roots(a.window.decorView).forEach { it.measureAndLayoutForTest() } }
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out; on screen: " + shown?.texts())
        Thread.sleep(10)
    }
}

private fun roots(v: View): List<ViewRootForTest> = when {
    v is ViewRootForTest -> listOf(v)
    v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.nodes(): List<SemanticsNode> =
    roots(window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

fun SemanticsNode.words(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsActions.OnClick)?.label)

/** Every text on screen, in order. */
fun Activity.texts(): List<String> = nodes().flatMap { it.words() }

fun Activity.shows(text: String) = texts().any { text in it }

/** Taps the clickable node that shows [text]: one that shows just it if any, else one whose text holds it. */
fun Activity.click(text: String) {
    fun find(exact: Boolean) = nodes().lastOrNull { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.words().any { if (exact) it == text else text in it }
    }
    waitFor { find(false) != null }
    val node = find(true) ?: find(false)!!
    node.config[SemanticsActions.OnClick].action!!.invoke()
    waitFor { true }
}

/** Types into the [index]th text field on screen. */
fun Activity.type(value: String, index: Int = 0) {
    waitFor { nodes().count { it.config.getOrNull(SemanticsActions.SetText) != null } > index }
    val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    waitFor { true }
}

/**
 * Touches the node that shows [text] (e.g. its content description) as a finger would: down at [fx] of its
 * width from the left and [fy] of its height, held [holdMs], then up. For pointerInput gestures, which have no
 * click action.
 */
fun Activity.press(text: String, fx: Float = 0.5f, fy: Float = 0.5f, holdMs: Long = 50) {
    waitFor { nodes().any { n -> n.words().any { text in it } } }
    val b = nodes().last { n -> n.words().any { text in it } }.boundsInWindow
    val x = b.left + b.width * fx
    val y = b.top + b.height * fy
    val down = android.os.SystemClock.uptimeMillis()
    window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
    window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0))
    waitFor { true }
}

/**
 * Runs Compose's pending measure and layout, as the next drawn frame would: a change inside a fixed-size
 * box (a lazy list's new items) only invalidates the drawing, and nothing draws here.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun Activity.settle() = roots(window.decorView).forEach { it.measureAndLayoutForTest() }

/** The window as drawn (a class with GraphicsMode NATIVE draws it for real). */
fun Activity.drawn(): Bitmap = window.decorView.let { v ->
    Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}
