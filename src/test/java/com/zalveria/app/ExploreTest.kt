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
        val f = File("stubs/seed_zz_exploretest.json")
        f.writeText(extra.toString())
        try { Stub.serve() } finally { f.delete() }
    }

    /** The seed's posts and 30 more of maryam's, "قلهٔ 1." (oldest) to "قلهٔ 30.", tagged #کوه. */
    private fun mountainPosts(): JSONObject {
        val posts = JSONObject(File("stubs/seed.json").readText()).getJSONArray("posts")
        for (i in 1..30) posts.put(JSONObject().put("id", 100 + i).put("user_id", 4).put("body", "قلهٔ $i. #کوه")
            .put("images", JSONArray()).put("created_at", "2026-12-17T10:%02d:00+00:00".format(i)).put("comments_open", true))
        return JSONObject().put("posts", posts)
    }

    /** Jumps the list on screen to its last item until [done] holds. */
    private fun Activity.scrollUntil(done: () -> Boolean) = waitFor(20000) {
        done() || run {
            nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.config?.let { list ->
                // The highest index that the list takes: its scroll range's end lies just past its item count.
                val to = list[SemanticsActions.ScrollToIndex].action!!
                (list[SemanticsProperties.VerticalScrollAxisRange].maxValue().toInt() downTo 0).firstOrNull { runCatching { to(it) }.isSuccess }
            }
            false
        }
    }

    private fun Activity.search(text: String) {
        type(text)
        waitFor { "GET search?type=people&q=" + android.net.Uri.encode(text) in Stub.log }
    }

    @Test
    fun gridOpensPostsAndTagsAndLoadsTheNextPage() {
        serveWith(mountainPosts())
        Stub.signIn()
        val a = launch()
        a.click("کاوش")
        waitFor { a.shows("قلهٔ 20.") && a.shows("#کوه") }
        a.click("قلهٔ 20.")
        waitFor { "پست" in a.texts() && a.shows("بازگشت") }
        a.click("بازگشت")
        a.click("#کوه")
        waitFor { "#کوه" in a.texts() && a.shows("پست") && a.shows("بازگشت") }
        a.click("بازگشت")
        waitFor { a.shows("قلهٔ 20.") }
        assertFalse("GET explore?page=2" in Stub.log)
        // 34 posts: pages of 15, 15 and 4; the last page asks for no other.
        a.scrollUntil { a.shows("دویدن صبحگاهی") }
        assertTrue("GET explore?page=3" in Stub.log)
        assertFalse("GET explore?page=4" in Stub.log)
    }

    @Test
    fun peopleResultsFollowAndOpenTheProfile() {
        Stub.signIn()
        val a = launch()
        a.click("کاوش")
        a.search("مدیر")
        a.click("دنبال کردن")
        waitFor { a.shows("دنبال می‌کنی") }
        a.click("دنبال می‌کنی")
        waitFor { a.shows("دنبال کردن") }
        assertEquals(2, Stub.log.count { it == "POST users/admin/follow" })
        // reza is private: sara's request waits; tapping cancels it, tapping again asks again.
        a.search("رضا")
        a.click("درخواست فرستاده شد")
        waitFor { a.shows("دنبال کردن") }
        a.click("دنبال کردن")
        waitFor { a.shows("درخواست فرستاده شد") }
        a.click("ر\u200cک")
        waitFor { a.shows("بازگشت") && "@reza" in a.texts() && !a.shows("افراد") }
    }

    @Test
    fun tabsShowTagsPostsChallengesAndFoods() {
        serveWith(JSONObject()
            .put("challenges", JSONArray().put(JSONObject().put("slug", "walk-30").put("title", "سی روز پیاده‌روی").put("days", 30).put("participants_count", 12)))
            .put("foods", JSONArray().put(JSONObject().put("name", "سیب پیاده‌روی").put("calories", 52).put("unit", "1 عدد"))))
        Stub.signIn()
        val a = launch()
        a.click("کاوش")
        a.search("پیاده")
        waitFor { a.shows("نتیجه‌ای پیدا نشد.") }
        a.click("غذاها")
        waitFor { a.shows("سیب پیاده‌روی") && a.shows("۵۲ کالری") }
        a.click("چالش‌ها")
        a.click("سی روز پیاده‌روی")
        waitFor { "چالش" in a.texts() && a.shows("بازگشت") }
        a.click("بازگشت")
        a.search("یوگا")
        a.click("پست‌ها")
        a.click("اشتراک‌گذاری")
        val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        assertEquals(BuildConfig.BASE_URL + "/posts/2", shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        a.click("یوگای عصرگاهی")
        waitFor { "پست" in a.texts() && a.shows("بازگشت") }
        a.click("بازگشت")
        a.search("دو")
        a.click("هشتگ")
        a.click("#دویدن")
        waitFor { "#دویدن" in a.texts() && a.shows("۱ پست") && a.shows("بازگشت") }
    }

    @Test
    fun tagPageShowsCountPagesAndOpensAPost() {
        serveWith(mountainPosts())
        Stub.signIn()
        val a = launch("/tags/کوه")
        waitFor { a.shows("۳۰ پست") && a.shows("قلهٔ 30.") }
        a.scrollUntil { a.shows("قلهٔ 1.") }
        assertEquals(3, Stub.log.count { it.startsWith("GET tags/") })
        a.click("قلهٔ 1.")
        waitFor { "پست" in a.texts() && !a.shows("۳۰ پست") }
    }

    @Test
    fun tagPageEmptyAndErrorWithRetry() {
        Stub.signIn()
        val a = launch("/tags/شنا")
        waitFor { a.shows("هنوز پستی با این هشتگ نیست") }
        Stub.stop()
        val b = launch("/tags/دویدن")
        waitFor { a !== b && b.shows("ارتباط با سرور برقرار نشد") }
        Stub.serve()
        Stub.signIn()
        b.click("تلاش مجدد")
        waitFor { b.shows("دویدن صبحگاهی") && b.shows("۱ پست") }
    }
}
