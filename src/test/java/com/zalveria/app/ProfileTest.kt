/*
 * Tests the profile screen, its follower lists and profile editing against the Stub server.
 * openSara signs in as reza and walks from the follow-request list to sara's profile. Header
 * counters are read as the merged words of one node. Some tests first change server state straight
 * through Api as another user. Because signIn replaces Session's token, that setup must come
 * before the signIn that opens the app. Follow, accept, remove and reject are each checked both on
 * screen and by their request in Stub.log.
 */
package com.zalveria.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zalveria.app.data.Api
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** In this branch the one in-app way to a profile is a follow request's row (/follow-requests), so the tests sign in as reza, whom sara asked to follow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ProfileTest {
    /**
     * Fresh server state for each test, since the tests follow, accept and edit accounts.
     */
    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    private fun MainActivity.until(done: () -> Boolean) = waitFor(done = done)

    /**
     * Waits until the text is anywhere on screen; click then waits for a clickable node that holds
     * it, preferring an exact match.
     */
    private fun MainActivity.tap(text: String) { until { shows(text) }; click(text) }

    /** The words of the header counter labelled [label], e.g. [۳, دنبال‌کننده]. */
    private fun MainActivity.counter(label: String) = nodes().first { label in it.words() }.words()

    /**
     * Goes back as the system back key would, then runs one pass of frames.
     */
    private fun MainActivity.back() { onBackPressedDispatcher.onBackPressed(); waitFor { true } }

    /** From the requests list to sara's profile. */
    private fun openSara(): MainActivity {
        Stub.signIn("reza")
        // launch parses the link with Uri.parse, so a bare path works as well as a full link.
        val a = launch("/follow-requests")
        a.tap("سارا محمدی")
        // Waiting for a text of sara's header makes sure her profile has loaded.
        a.until { a.shows("هر روز یک قدم جلوتر") }
        return a
    }

    @Test
    fun profileShowsHeaderAndGridAndFollowReloadsIt() {
        val a = openSara()
        a.until { a.shows("سالاد ناهار امروز") && a.shows("دویدن صبحگاهی") }
        assertTrue(a.shows("@sara") && a.shows("🔥 ۵ روز"))
        // Counts come in Persian digits: 2 posts, 3 followers.
        assertEquals(listOf("۲", "پست"), a.counter("پست"))
        assertEquals(listOf("۳", "دنبال‌کننده"), a.counter("دنبال‌کننده"))
        assertTrue(a.shows("پیام") && !a.shows("ویرایش پروفایل"))
        // reza already follows sara, so this taps unfollow.
        a.tap("دنبال می‌کنی")
        a.until { a.shows("دنبال کردن") }
        assertEquals(listOf("۲", "دنبال‌کننده"), a.counter("دنبال‌کننده"))
        // Unfollowing goes through the same POST path as following.
        assertTrue("POST users/sara/follow" in Stub.log)
        a.tap("دنبال کردن")
        // Following again takes the follower count back from 2 to 3.
        a.until { a.shows("دنبال می‌کنی") && a.counter("دنبال‌کننده")[0] == "۳" }
    }

    @Test
    fun privateProfileIsLockedAndFollowSendsARequest() {
        Stub.signIn("maryam")
        val app = RuntimeEnvironment.getApplication()
        val fields = listOf("name" to "مریم احمدی", "username" to "maryam", "bio" to "یوگا", "is_private" to "1")
        // Makes maryam's account private through a multipart upload of the profile fields;
        // openSara then signs in as reza, who does not follow her.
        assertTrue(runBlocking { Api.upload(app, "me", fields, emptyList()) }.ok)
        val a = openSara()
        a.tap("دنبال‌کننده")
        a.tap("مریم احمدی")
        a.until { a.shows("این حساب خصوصی است") }
        assertFalse(a.shows("یوگای عصرگاهی"))
        // Its lists stay shut while locked.
        a.tap("دنبال‌کننده")
        // Tapping a locked profile's counter keeps the profile on screen and opens no list.
        assertTrue(a.shows("@maryam") && !a.shows("دنبال‌کننده‌ها"))
        a.tap("دنبال کردن")
        a.until { a.shows("درخواست فرستاده شد") }
        // A sent request leaves the profile locked.
        assertTrue(a.shows("این حساب خصوصی است"))
    }

    @Test
    fun editProfileSavesFieldsAndAvatarAndReloadsMe() {
        val a = openSara()
        a.tap("دنبال‌کننده")
        // From sara's followers, reza's own row opens his own profile, which offers editing.
        a.tap("رضا کریمی")
        a.tap("ویرایش پروفایل")
        a.until { a.shows("دوندهٔ صبح‌گاهی") }
        assertTrue(a.texts().contains("رضا کریمی"))
        // A taken username is refused and the screen stays.
        a.type("sara", 1)
        a.tap("ذخیره")
        a.until { a.shows("این نام کاربری گرفته شده است.") }
        a.type("reza", 1)
        a.type("رضا ک", 0)
        a.type("صبح‌ها می‌دوم", 2)
        a.tap("بستن نظرها روی پست‌ها")
        a.tap("تغییر عکس پروفایل")
        // The avatar button must start a GET_CONTENT picker for a result.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val file = File(a.cacheDir, "face.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Answers the picker as a file chooser would, with the file's URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Counting GET me beforehand lets the wait below require a reload of me after saving.
        val meLoads = Stub.log.count { it == "GET me" }
        a.tap("ذخیره")
        a.until { "رضا ک" in a.texts() && a.shows("صبح‌ها می‌دوم") && Stub.log.count { it == "GET me" } > meLoads }
        val me = runBlocking { Api.get("me") }.json!!.getJSONObject("data")
        assertEquals("رضا ک", me.getString("name"))
        // Only the posts comment switch was tapped, so the stories flag stays off.
        assertTrue(me.getBoolean("is_private") && me.getBoolean("comments_off_posts") && !me.getBoolean("comments_off_stories"))
        // The avatar URL must serve back exactly the bytes chosen.
        assertEquals(listOf<Byte>(1, 2, 3), java.net.URL(me.getString("avatar")).readBytes().toList())
    }

    @Test
    fun usersListsFollowAcceptRemoveAndReject() {
        Stub.signIn("maryam")
        // Sent as maryam before signing in as reza, so reza sees her request.
        assertTrue(runBlocking { Api.post("users/reza/follow") }.ok)
        Stub.signIn("reza")
        val a = launch("/follow-requests")
        a.until { a.shows("@maryam") && a.shows("@sara") }
        // The last row is maryam's.
        a.tap("پذیرفتن")
        a.until { !a.shows("@maryam") }
        assertEquals("درخواست پذیرفته شد", ShadowToast.getTextOfLatestToast())
        assertTrue("POST me/follow-requests/maryam/accept" in Stub.log)
        // Another's followers list: a follow button per row, its state kept in the row.
        a.tap("سارا محمدی")
        a.tap("دنبال‌کننده")
        a.until { a.shows("@admin") }
        a.tap("دنبال کردن")
        a.until { a.shows("دنبال می‌کنی") && "POST users/admin/follow" in Stub.log }
        // Your own followers list: remove.
        a.tap("رضا کریمی")
        a.tap("دنبال‌کننده")
        a.until { a.shows("@maryam") }
        a.tap("حذف")
        a.until { a.shows("کسی در این فهرست نیست.") && "POST me/followers/maryam/remove" in Stub.log }
        // Four backs unwind reza's followers, reza's profile, sara's followers and sara's profile
        // to the request list.
        repeat(4) { a.back() }
        a.until { a.shows("رد") }
        a.tap("رد")
        a.until { a.shows("درخواستی در انتظار نیست.") && "POST me/follow-requests/sara/reject" in Stub.log }
    }
}
