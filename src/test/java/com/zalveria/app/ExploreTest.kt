/*
 * Robolectric UI tests for the explore tab, its search result tabs and the tag pages, run against
 * Stub with the user signed in. Some tests restart Stub with extra seed data written to a
 * temporary file. The until helper waits for a condition, and tap waits for a text before clicking
 * it. scrollUntil keeps jumping the on-screen list to its end, so that later pages are requested.
 * Stub.log is checked to prove which explore, tag, search and follow calls were made, and how many
 * times.
 */
package com.zalveria.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExploreTest {
    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    /** Restarts the stand-in with [extra]'s keys over its seed, through a seed file that lives only while it starts. */
    private fun serveWith(extra: JSONObject) {
        // Stub.serve reads this file while it starts. The finally block deletes it even if serve
        // throws, so other tests get the plain seed.
        val f = File("stubs/seed_zz_exploretest.json")
        f.writeText(extra.toString())
        try { Stub.serve() } finally { f.delete() }
    }

    /** The seed's posts and 30 more of maryam's, "قلهٔ 1." (oldest) to "قلهٔ 30.", tagged #کوه. */
    private fun mountainPosts(): JSONObject {
        // The seed's own posts are copied first, because the posts key given here replaces the
        // seed's list as a whole.
        val posts = JSONObject(File("stubs/seed.json").readText()).getJSONArray("posts")
        // Ids run from 101 to 130 for user 4. The minute field comes from "%02d", so i = 5 gives
        // "10:05", and a higher i means a newer post.
        for (i in 1..30) posts.put(JSONObject().put("id", 100 + i).put("user_id", 4).put("body", "قلهٔ $i. #کوه")
            .put("images", JSONArray()).put("created_at", "2026-12-17T10:%02d:00+00:00".format(i)).put("comments_open", true))
        return JSONObject().put("posts", posts)
    }

    /**
     * Lays the Compose views out and then checks [done], as waitFor does: here no frame's draw lays
     * out a screen that a tap brought, so a LazyColumn's items would not be composed.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun Activity.until(done: () -> Boolean) = waitFor(done = done)

    /**
     * The click happens only once the text is on screen.
     */
    private fun Activity.tap(text: String) { until { shows(text) }; click(text) }

    /** Jumps the list on screen to its last item until [done] holds. */
    private fun Activity.scrollUntil(done: () -> Boolean) = until {
        // If done already holds, the round ends. Otherwise the list is scrolled and false is
        // returned, so until tries again after any new page has loaded.
        done() || run {
            // When no node can scroll to an index, nothing is scrolled this round.
            nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.config?.let { list ->
                // The highest index that the list takes: its scroll range's end lies just past its item count.
                val to = list[SemanticsActions.ScrollToIndex].action!!
                (list[SemanticsProperties.VerticalScrollAxisRange].maxValue().toInt() downTo 0).firstOrNull { runCatching { to(it) }.isSuccess }
            }
            false
        }
    }

    private fun Activity.search(text: String) {
        // Typing waits for a text field (a node with SetText) to exist.
        until { nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        type(text)
        // The search counts as sent once the people query, URI-encoded, appears in the log.
        until { "GET search?type=people&q=" + android.net.Uri.encode(text) in Stub.log }
    }

    @Test
    fun gridOpensPostsAndTagsAndLoadsTheNextPage() {
        serveWith(mountainPosts())
        Stub.signIn()
        val a = launch()
        a.tap("کاوش")
        a.until { a.shows("قلهٔ 30.") && a.shows("#کوه") }
        a.tap("قلهٔ 30.")
        a.until { "پست" in a.texts() && a.shows("بازگشت") }
        a.tap("بازگشت")
        a.tap("#کوه")
        a.until { "#کوه" in a.texts() && a.shows("پست") && a.shows("بازگشت") }
        a.tap("بازگشت")
        a.until { a.shows("قلهٔ 30.") }
        // No second explore page is asked for before any scrolling.
        assertFalse("GET explore?page=2" in Stub.log)
        // 34 posts: pages of 15, 15 and 4; the last page asks for no other.
        a.scrollUntil { a.shows("دویدن صبحگاهی") }
        // Scrolling down to the oldest seed post requests page 3 and no page after it.
        assertTrue("GET explore?page=3" in Stub.log)
        assertFalse("GET explore?page=4" in Stub.log)
    }

    @Test
    fun peopleResultsFollowAndOpenTheProfile() {
        Stub.signIn()
        val a = launch()
        a.tap("کاوش")
        a.search("مدیر")
        a.tap("دنبال کردن")
        a.until { a.shows("دنبال می‌کنی") }
        a.tap("دنبال می‌کنی")
        a.until { a.shows("دنبال کردن") }
        // Following and then unfollowing each send a POST to the same follow path, so two are
        // logged.
        assertEquals(2, Stub.log.count { it == "POST users/admin/follow" })
        // reza is private: sara's request waits; tapping cancels it, tapping again asks again.
        a.search("رضا")
        a.tap("درخواست فرستاده شد")
        a.until { a.shows("دنبال کردن") }
        a.tap("دنبال کردن")
        a.until { a.shows("درخواست فرستاده شد") }
        a.tap("ر\u200cک")
        // The profile has opened when the back control and @reza show and the people tab is gone.
        a.until { a.shows("بازگشت") && "@reza" in a.texts() && !a.shows("افراد") }
    }

    @Test
    fun tabsShowTagsPostsChallengesAndFoods() {
        // One challenge and one food are added, both matching the query پیاده.
        serveWith(JSONObject()
            .put("challenges", JSONArray().put(JSONObject().put("slug", "walk-30").put("title", "سی روز پیاده‌روی").put("days", 30).put("participants_count", 12)))
            .put("foods", JSONArray().put(JSONObject().put("name", "سیب پیاده‌روی").put("calories", 52).put("unit", "1 عدد"))))
        Stub.signIn()
        val a = launch()
        a.tap("کاوش")
        a.search("پیاده")
        // The people tab, shown first, has no match for this query.
        a.until { a.shows("نتیجه‌ای پیدا نشد.") }
        a.tap("غذاها")
        a.until { a.shows("سیب پیاده‌روی") && a.shows("۵۲ کالری") }
        a.tap("چالش‌ها")
        a.tap("سی روز پیاده‌روی")
        a.until { "چالش" in a.texts() && a.shows("بازگشت") }
        a.tap("بازگشت")
        a.search("یوگا")
        a.tap("پست‌ها")
        a.tap("اشتراک‌گذاری")
        // Sharing starts a chooser, and the text of its inner intent is the post's link under
        // BASE_URL.
        val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        assertEquals(BuildConfig.BASE_URL + "/posts/2", shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        a.tap("یوگای عصرگاهی")
        a.until { "پست" in a.texts() && a.shows("بازگشت") }
        a.tap("بازگشت")
        a.search("دو")
        a.tap("هشتگ")
        a.tap("#دویدن")
        a.until { "#دویدن" in a.texts() && a.shows("۱ پست") && a.shows("بازگشت") }
    }

    @Test
    fun tagPageShowsCountPagesAndOpensAPost() {
        serveWith(mountainPosts())
        Stub.signIn()
        val a = launch("/tags/کوه")
        a.until { a.shows("۳۰ پست") && a.shows("قلهٔ 30.") }
        a.scrollUntil { a.shows("قلهٔ 1.") }
        // Three tag-page requests are expected by the time the oldest of the 30 posts shows.
        assertEquals(3, Stub.log.count { it.startsWith("GET tags/") })
        a.tap("قلهٔ 1.")
        a.until { "پست" in a.texts() && !a.shows("۳۰ پست") }
    }

    @Test
    fun tagPageEmptyAndErrorWithRetry() {
        Stub.signIn()
        val a = launch("/tags/شنا")
        a.until { a.shows("هنوز پستی با این هشتگ نیست") }
        // With Stub stopped, the next page cannot reach the server and shows the error.
        Stub.stop()
        val b = launch("/tags/دویدن")
        b.until { b.shows("ارتباط با سرور برقرار نشد") }
        // Stub is served and signed in again before the retry, which then loads the tag with its
        // one post.
        Stub.serve()
        Stub.signIn()
        b.tap("تلاش مجدد")
        b.until { b.shows("دویدن صبحگاهی") && b.shows("۱ پست") }
    }
}
