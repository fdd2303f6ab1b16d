package com.zalveria.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import com.zalveria.app.ui.Nav
import com.zalveria.app.ui.Screen
import com.zalveria.app.ui.ViewTracker
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

// A tall screen, so that the feed's rows are all laid out without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class FeedTest {
    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    /**
     * waitFor that measures the window first: Robolectric draws no frames, and Compose measures
     * (and so composes a lazy list's new rows) from its draw.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun MainActivity.until(timeoutMs: Long = 8000, done: () -> Boolean) = waitFor(timeoutMs) {
        fun roots(v: View): List<ViewRootForTest> =
            if (v is ViewRootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        roots(window.decorView).forEach { it.measureAndLayoutForTest() }
        done()
    }

    private fun MainActivity.tap(text: String) { until { shows(text) }; click(text); until { true } }

    private fun count(call: String) = Stub.log.count { it == call }

    private fun MainActivity.clickFirst(text: String) {
        fun find() = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.words() }
        until { find() != null }
        find()!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { true }
    }

    /** Scrolls the feed's list to its row [index]. */
    private fun MainActivity.scrollTo(index: Int) {
        fun list() = nodes().first { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null && it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        // Rows that a page just answered may not be in the list yet: try again until they are.
        until { runCatching { list().config[SemanticsActions.ScrollToIndex].action!!.invoke(index) }.isSuccess }
        until { true }
    }

    /**
     * A server of the test's own whose feed has [pages] (asked at each call) pages of ten posts (numbered 1 on); other calls answer {}.
     * Later pages start [repeat] posts early, as after new posts; the first feed call answers after [slowFirst] ms.
     */
    private fun feedServer(pages: () -> Int, repeat: Int = 0, slowFirst: Long = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v1/") { ex ->
            val call = ex.requestURI.path.removePrefix("/api/v1/") + (ex.requestURI.query?.let { "?$it" } ?: "")
            Stub.log += ex.requestMethod + " " + call
            val n = call.substringAfter("feed?page=", "").toIntOrNull()
            if (n != null && Stub.log.count { it.startsWith("GET feed") } == 1) Thread.sleep(slowFirst)
            val out = if (n == null) JSONObject() else JSONObject()
                .put("data", JSONArray((n * 10 - 9..n * 10).map { it - if (n > 1) repeat else 0 }.map { JSONObject().put("id", it).put("body", "پست شمارهٔ $it").put("user", JSONObject().put("name", "نیما").put("username", "nima")) }))
                .put("meta", JSONObject().put("last_page", pages()))
            val bytes = out.toString().toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        System.setProperty("zalveria.api", "http://127.0.0.1:" + address.port)
    }

    @Test
    fun aRefreshThatFindsASecondPageLoadsItAndARepeatedPostShowsOnce() {
        Stub.signIn()
        var pages = 1
        val server = feedServer(pages = { pages }, repeat = 1)
        try {
            val a = launch()
            a.until { a.shows("همهٔ پست‌ها را دیدی") }
            // The list stays near its end through the refresh, which now finds page 2; it repeats post 10.
            pages = 2
            a.tap("خانه")
            a.until { count("GET feed?page=2") == 1 && a.shows("پست شمارهٔ 11") }
            assertEquals(1, a.texts().count { it == "پست شمارهٔ 10" })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aRefreshDuringAnUnansweredPageStillRefreshesLater() {
        Stub.signIn()
        val server = feedServer(pages = { 1 }, slowFirst = 1500)
        try {
            val a = launch()
            a.until { count("GET feed?page=1") == 1 }
            // The feed tab again cancels the first page's load while its answer is awaited.
            a.tap("خانه")
            // The server answers in turn: the second tray call comes after the first page's answer.
            a.until { count("GET stories") == 2 }
            Thread.sleep(300)
            a.until { true }
            a.tap("خانه")
            a.until { a.shows("پست شمارهٔ 1") }
        } finally {
            server.stop(0)
        }
    }

    /** A call to the stand-in as another user, as their own app would make it. */
    private fun asUser(login: String, path: String, body: JSONObject) {
        fun call(path: String, body: JSONObject, token: String?): JSONObject {
            val c = URL(Stub.url + "/api/v1/" + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            return JSONObject(c.inputStream.bufferedReader().readText())
        }
        val token = call("auth/login", JSONObject().put("login", login).put("password", "secret123"), null).getString("token")
        call(path, body, token)
    }

    @Test
    fun feedShowsTrayMotivationAndPagesAndReloadsOnRefresh() {
        Stub.signIn()
        val a = launch()
        // Sara's own posts and those of the people she follows (not reza's: her request waits).
        // The tray and the card come with calls of their own, which may answer after the feed.
        a.until { a.shows("سالاد ناهار امروز") && a.shows("یوگای عصرگاهی") && a.shows("دویدن صبحگاهی") && a.shows("همهٔ پست‌ها را دیدی") &&
            a.shows("مریم احمدی") && a.shows("استوری تو") && a.shows("انگیزه امروز") && a.texts().any { it.endsWith("، سارا") } }
        assertFalse(a.shows("تمرین اینتروال"))
        // The feed tab tapped again moves nav.refresh: the tray, the card and page 1 load again.
        a.tap("خانه")
        a.until { count("GET feed?page=1") == 2 && count("GET stories") == 2 && count("GET motivation") == 2 }
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun scrollingToTheEndLoadsTheNextPageUpToTheLast() {
        Stub.signIn()
        val server = feedServer(pages = { 2 })
        try {
            val a = launch()
            a.until { a.shows("پست شمارهٔ 1") }
            assertEquals(0, count("GET feed?page=2"))
            a.scrollTo(11) // the footer, after the tray and ten posts
            a.until { count("GET feed?page=2") == 1 }
            a.scrollTo(21)
            a.until { a.shows("پست شمارهٔ 20") && a.shows("همهٔ پست‌ها را دیدی") }
            assertEquals(1, count("GET feed?page=2"))
            assertEquals(0, count("GET feed?page=3"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun postCardLikesSavesSharesAndOpens() {
        Stub.signIn()
        val a = launch()
        a.until { a.shows("دویدن صبحگاهی") }
        // The last card is post 1: liked by two others, not by sara, not saved.
        a.tap("پسندیدن")
        a.until { "POST posts/1/like" in Stub.log && a.texts().count { it == "برداشتن پسند" } == 2 && "۳" in a.texts() }
        a.tap("ذخیره")
        a.until { "POST posts/1/save" in Stub.log && a.texts().count { it == "حذف از ذخیره‌ها" } == 2 }
        a.tap("اشتراک‌گذاری")
        val chooser = shadowOf(a).nextStartedActivity
        val link = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals(Screen.Post(1), Nav().apply { openLink(link) }.current)
        a.tap("دویدن صبحگاهی")
        a.until { a.nav.current == Screen.Post(1) && a.shows("آفرین، ادامه بده!") }
    }

    @Test
    fun ownerTurnsCommentsOffAndOn() {
        Stub.signIn()
        val a = launch("https://app.example/posts/1")
        a.tap("بستن نظرها")
        a.until { a.shows("نظرها برای این پست بسته است.") && !a.shows("ارسال") && !a.shows("آفرین، ادامه بده!") }
        a.tap("باز کردن نظرها")
        a.until { a.shows("آفرین، ادامه بده!") && a.shows("ارسال") }
        assertEquals(2, count("POST posts/1/comments-toggle"))
        // Another user's post offers no switch.
        a.nav.push(Screen.Post(2))
        a.until { a.shows("یوگای عصرگاهی") }
        assertFalse(a.shows("بستن نظرها"))
    }

    @Test
    fun postPageSendsACommentButNotAnEmptyOne() {
        Stub.signIn()
        val a = launch("https://app.example/posts/1")
        a.until { a.shows("فردا با هم بدویم؟") && a.shows("نظرها (۲)") }
        a.tap("ارسال")
        a.type("   ")
        a.tap("ارسال")
        assertEquals(0, count("POST posts/1/comments"))
        a.type("  من هم میام  ")
        a.tap("ارسال")
        a.until { a.shows("نظرها (۳)") && a.texts().contains("من هم میام") }
        assertEquals(1, count("POST posts/1/comments"))
        assertFalse(a.texts().contains("  من هم میام  "))
    }

    @Test
    fun closedCommentsShowTheNoticeFromLoadOrFromSending() {
        Stub.signIn()
        // Post 5 is closed on the server from the start: the notice, no composer.
        val a = launch("https://app.example/posts/5")
        a.until { a.shows("چالش پیاده‌روی") && a.shows("نظرها برای این پست بسته است.") }
        assertFalse(a.shows("ارسال"))
        // Post 2 closes while it is open here: the send is refused and the page turns closed.
        a.nav.push(Screen.Post(2))
        a.until { a.shows("یوگای عصرگاهی") && a.shows("ارسال") }
        asUser("maryam", "posts/2/comments-toggle", JSONObject().put("off", true))
        a.type("سلام")
        a.tap("ارسال")
        a.until { a.shows("نظرها برای این پست بسته است.") && !a.shows("ارسال") }
    }

    @Test
    fun trayBubblesOpenStoriesAndNewStory() {
        Stub.signIn()
        val a = launch()
        a.until { a.shows("استوری تو") }
        a.clickFirst("مریم احمدی") // the tray's bubble, above her post
        a.until { a.nav.current == Screen.Stories("maryam") }
        a.nav.pop()
        a.tap("استوری تو")
        a.until { a.nav.current == Screen.NewStory }
    }

    @Test
    fun motivationTasksOpenTheirLinksAndDietCheckUpdatesTheCard() {
        Stub.signIn()
        val a = launch()
        a.until { a.shows("ثبت وزن") && a.shows("رعایت کردم") }
        a.tap("ثبت وزن")
        a.until { a.nav.current == Screen.Web("/health", "سلامت و وزن") }
        a.nav.pop()
        // Sara's 5-day run had nothing today: the check counts today and the card comes back.
        a.tap("رعایت کردم")
        a.until { "POST motivation/diet-check" in Stub.log && !a.shows("رعایت کردم") && "۶" in a.texts() }
        // The top bar's streak loads me again and moves too.
        a.until { a.nodes().any { n -> "زنجیره" in n.words() && "۶" in n.words() } }
        a.tap("زنجیره")
        a.until { a.nav.current == Screen.Streak && a.shows("روز پشت سر هم") && a.shows("انگیزه امروز") }
    }

    @Test
    fun shownPostsAreReportedAsViews() {
        // Ids already sent in an earlier test in this process are never sent again.
        (ViewTracker::class.java.getDeclaredField("sent").apply { isAccessible = true }.get(ViewTracker) as MutableSet<*>).clear()
        Stub.signIn()
        val a = launch()
        a.until { a.shows("دویدن صبحگاهی") }
        a.until(12000) { "POST posts/views" in Stub.log }
    }
}
