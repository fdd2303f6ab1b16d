/*
 * Tests the workout plan list and plan screens against the Stub server's seeded plans. A plan
 * whose build is still running is reloaded on a timer. polls counts those reloads in Stub.log.
 * pass advances time in 50 ms looper slices, so pass(9000) runs 180 rounds, and checks that
 * polling stops once a plan is ready or has failed. The session toggle is checked for persistence
 * by relaunching, and for changing nothing when the server is gone.
 */
package com.zalveria.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Workout plans (issue 5); a tall screen, so a plan's whole list is composed at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class WorkoutTest {
    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    /**
     * Takes an explicit timeout for slow states such as a plan being built.
     */
    private fun MainActivity.see(timeoutMs: Long = 8000, done: () -> Boolean) = waitFor(timeoutMs, done)

    /**
     * Counts every load of plan id, across all activities this test launched.
     */
    private fun polls(id: Int) = Stub.log.count { it == "GET workout/plans/$id" }

    /** Lets [ms] of the app's time pass (the plan screen polls every 4 s). */
    private fun pass(ms: Int) = repeat(ms / 50) { waitFor { true } }

    @Test
    fun plansListOpensAPlanAndOffersANewOne() {
        Stub.signIn()
        val a = launch("https://app.example/workout")
        a.see { a.shows("برنامه قدرتی سه‌روزه") }
        // Checks a plan's tags, each build status and the new-plan entry with its price.
        for (t in listOf("افزایش قدرت · ۳ روز در هفته", "آماده", "در حال ساخت…", "ناموفق", "ساخت برنامه جدید ← ۴۹,۰۰۰ تومان"))
            assertTrue(t, a.shows(t))
        a.click("برنامه قدرتی سه‌روزه")
        a.see { a.shows("پیشرفت این هفته") && a.shows("سه جلسه در هفته برای کل بدن، با وزنه‌های سبک تا متوسط.") }
        a.click("بازگشت")
        a.see { a.shows("برنامه تمرینی هوشمند") }
        a.click("برنامه تمرینی هوشمند")
        // The new-plan entry opens a web screen on /workout/create.
        waitFor { a.webPath() == "/workout/create" }
    }

    @Test
    fun noPlansShowsTheEmptyState() {
        // The seed gives reza no plans.
        Stub.signIn("reza")
        val a = launch("https://app.example/workout")
        a.see { a.shows("هنوز برنامه تمرینی نداری!") }
    }

    @Test
    fun aPlansDaysAndTheSessionToggle() {
        Stub.signIn()
        val a = launch("https://app.example/workout/plans/1")
        a.see { a.shows("پیشرفت این هفته") }
        a.click("یکشنبه")
        a.see { a.shows("روز استراحت") }
        // A rest day offers no done button.
        assertFalse(a.shows("علامت‌زدن به‌عنوان انجام‌شده"))
        a.click("شنبه")
        a.see { a.shows("پایین‌تنه") }
        for (t in listOf("پنج دقیقه طناب‌زدن", "اسکوات با هالتر", "ران و باسن", "ست ۴", "تکرار ۸-۱۰", "کشش همسترینگ",
            "هر هفته وزنه‌ها را حدود پنج درصد بیشتر کن", "قبل از هر جلسه آب کافی بنوش.", "۰ از ۳"))
            assertTrue(t, a.shows(t))
        a.click("علامت‌زدن به‌عنوان انجام‌شده")
        // Marking the session done raises the week's count from 0 to 1 of 3.
        a.see { a.shows("✓ انجام شد") && a.shows("۱ از ۳") }
        // The server kept it: the plan opened anew shows it, and a second tap takes it back.
        val b = launch("https://app.example/workout/plans/1")
        b.see { b.shows("۱ از ۳") }
        b.click("شنبه")
        b.click("✓ انجام شد")
        b.see { b.shows("علامت‌زدن به‌عنوان انجام‌شده") && b.shows("۰ از ۳") }
        // One toggle request per tap, both to the same path.
        assertEquals(2, Stub.log.count { it == "POST workout/plans/1/toggle_session" })
    }

    @Test
    fun aToggleTheServerDoesNotConfirmChangesNothing() {
        Stub.signIn()
        val a = launch("https://app.example/workout/plans/1")
        a.see { a.shows("پیشرفت این هفته") }
        a.click("شنبه")
        // With the server gone, the toggle request cannot be confirmed.
        Stub.stop()
        a.click("علامت‌زدن به‌عنوان انجام‌شده")
        pass(1000)
        a.see { true }
        // After the failed request the button and count stay as before.
        assertTrue(a.shows("علامت‌زدن به‌عنوان انجام‌شده") && a.shows("۰ از ۳"))
    }

    @Test
    fun aPlanBeingBuiltIsPolledUntilReadyAndAFailedOneIsNot() {
        Stub.signIn()
        val a = launch("https://app.example/workout/plans/2")
        a.see { a.shows("مربی هوشمند در حال طراحی برنامه توست…") }
        // Up to 20 s, since the plan becomes ready only after polling.
        a.see(20000) { a.shows("پیشرفت این هفته") }
        assertTrue(a.shows("برنامه دویدن مبتدی"))
        pass(9000)
        // Exactly two loads in all, so no poll follows once the plan is ready, even over 9 s, more
        // than two 4 s intervals.
        assertEquals(2, polls(2))
        val b = launch("https://app.example/workout/plans/3")
        b.see { b.shows("ساخت برنامه با مشکل روبه‌رو شد") }
        pass(9000)
        // A failed plan is loaded once and never polled.
        assertEquals(1, polls(3))
    }
}
