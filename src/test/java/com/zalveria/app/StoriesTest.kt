package com.zalveria.app

import android.net.Uri
import com.zalveria.app.data.Api
import com.zalveria.app.ui.Clip
import com.zalveria.app.ui.publishStory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    // Seed: maryam has stories 1 and 2; sara commented on 1 ("چه صبح قشنگی!"), reza on 2 ("ایول، ادامه بده").
    private val first = "چه صبح قشنگی!"
    private val second = "ایول، ادامه بده"

    // Lazy lists lay out their new items on the next frame, which nothing draws here: settle first.
    private fun MainActivity.seen() = settle().let { texts() }
    private fun MainActivity.sees(text: String) = seen().any { text in it }
    private fun MainActivity.tap(text: String) { waitFor { sees(text) }; click(text) }

    @Test
    fun viewerPagesByTapAndTimerTakesCommentsAndCloses() {
        Stub.signIn()
        val a = launch("https://app.example/stories/maryam")
        waitFor { a.sees("مریم احمدی") && a.sees(first) && "POST stories/1/view" in Stub.log }
        a.type("عالی بود")
        a.tap("ارسال")
        // Once only: the new comment's row, the field being emptied.
        waitFor { "POST stories/1/comments" in Stub.log && a.seen().count { it == "عالی بود" } == 1 }
        // In a right-to-left app the left half goes forward, the right half back.
        a.press("استوری", fx = 0.25f)
        waitFor { a.sees(second) && !a.sees(first) }
        a.press("استوری", fx = 0.75f)
        waitFor { a.sees(first) && !a.sees(second) }
        // The timer moves on by itself, and past the last story the viewer closes.
        waitFor(30000) { a.sees(second) }
        waitFor(30000) { a.sees("خانه") && !a.sees(second) }
    }

    @Test
    fun ownStoryShowsInsightsThatKeepTheirTaps() {
        Stub.signIn()
        launch("https://app.example/stories/maryam").also { a -> waitFor { "POST stories/1/view" in Stub.log } }.finish()
        Stub.signIn("maryam")
        val a = launch("https://app.example/stories/maryam")
        waitFor { a.sees("حساب‌های دیده‌شده") && a.sees(first) }
        // sara's one view and one comment: reach 1, impressions 1, 1 interaction, 100%; maryam's own views don't count.
        assertEquals(3, a.seen().count { it == "۱" })
        assertTrue(a.sees("۱۰۰٪"))
        assertFalse(a.sees("نظرت را بنویس"))
        // A tap on the panel's left half stays on this story; one above the panel still pages.
        a.press("آمار استوری", fx = 0.25f)
        repeat(5) { waitFor { true } }
        assertTrue(a.sees(first) && !a.sees(second))
        a.press("استوری", fx = 0.25f, fy = 0.05f)
        waitFor { a.sees(second) && !a.sees(first) }
    }

    @Test
    fun privateAndEmptyStoriesSaySo() {
        Stub.signIn()
        val a = launch("https://app.example/stories/reza")
        waitFor { a.sees("این حساب خصوصی است") }
        val b = launch("https://app.example/stories/admin")
        waitFor { b.sees("استوری تازه‌ای نیست.") }
        b.tap("بستن")
        waitFor { b.sees("خانه") }
    }

    @Test
    fun storyCameraOpensWithoutACameraAndCloses() {
        Stub.signIn()
        val a = launch()
        a.tap("ساختن")
        a.tap("استوری")
        waitFor { a.sees("دوربینی روی این دستگاه پیدا نشد.") }
        // CameraX finds no camera on this host: the shutter says so.
        a.press("شاتر")
        waitFor { a.sees("دوربین در دسترس نیست.") }
        a.tap("فلش خاموش")
        waitFor { a.sees("فلش روشن") }
        a.tap("چرخش دوربین")
        a.tap("بستن")
        waitFor { a.sees("خانه") && !a.sees("شاتر") }
    }

    @Test
    fun publishedStoryIsStoredAndShownToItsOwner() {
        Stub.signIn()
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        assertNull(runBlocking { publishStory(app, listOf(Clip(Uri.fromFile(photo), false))) })
        // The uploaded file is served back at the story's url.
        val url = runBlocking { Api.get("users/sara/stories") }.json!!.getJSONArray("data").let { it.getJSONObject(it.length() - 1).getString("url") }
        assertEquals(photo.readBytes().toList(), java.net.URL(url).readBytes().toList())
        val a = launch("https://app.example/stories/sara")
        waitFor { a.sees("حساب‌های دیده‌شده") && a.sees("سارا محمدی") }
    }
}
