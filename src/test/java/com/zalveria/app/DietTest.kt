/*
 * Robolectric UI tests for the diet page, its food search and the challenge pages, driven through
 * the Persian texts that MainActivity shows. Before each test the Stub server is started and a
 * user is signed in, and after each test it is stopped. Each test launches at a path and waits for
 * a first text, since content loads asynchronously. It then clicks or types and asserts on the
 * shown texts, the web path, the day chips or how many times a call appears in Stub.log.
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

/**
 * The qualifiers fix a 400x800dp screen for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class DietTest {
    @Before fun start() { Stub.start(); Stub.signIn() }
    @After fun stop() = Stub.stop()

    /**
     * Passes only the condition, so waitFor's default timeout applies.
     */
    private fun MainActivity.see(done: () -> Boolean) = waitFor(done = done)

    /** The texts of the day chip that shows [label]. */
    private fun MainActivity.chip(label: String) = nodes().first { n -> n.words().any { it == label } }.words()

    @Test
    fun dietListsMyPlansAndAPlanOpensItsPage() {
        val a = launch("/diet")
        // The first plan must appear before anything else is asserted, because the list arrives
        // after launch.
        a.see { a.shows("برنامهٔ کاهش وزن ملایم") }
        assertTrue(a.shows("در حال اجرا · هدف ۱,۸۰۰ کالری"))
        assertTrue(a.shows("رژیم پرپروتئین ورزشی"))
        assertFalse(a.shows("برنامهٔ حجم‌گیری"))
        a.click("رژیم پرپروتئین ورزشی")
        // Tapping the second plan is checked through the web path, which ends in that plan's id,
        // 2.
        waitFor { a.webPath() == "/diet/plans/2" }
    }

    @Test
    fun foodSearchShowsMatchingFoods() {
        val a = launch("/diet")
        // Also waits for the food-name field, so that typing has a target.
        a.see { a.shows("برنامهٔ کاهش وزن ملایم") && a.shows("نام غذا") }
        // No 130-calorie line shows before typing, so its appearance later comes from the search.
        assertFalse(a.shows("۱۳۰ کالری"))
        a.type("برنج")
        a.see { a.shows("برنج سفید پخته") }
        assertTrue(a.shows("برنج قهوه‌ای پخته"))
        assertTrue(a.shows("۱۳۰ کالری"))
        assertFalse(a.shows("موز"))
        // A second query replaces the results: with no match only the empty message shows, and the
        // rice rows are gone.
        a.type("پیتزا")
        a.see { a.shows("غذایی با این نام پیدا نشد.") }
        assertFalse(a.shows("برنج سفید پخته"))
    }

    @Test
    fun challengesFilterByStatusAndOpen() {
        val a = launch("/challenges/mine")
        a.see { a.shows("۵ روز کشش صبحگاهی") }
        assertTrue(a.shows("۵۰۰ دقیقه دویدن در یک ماه"))
        assertFalse(a.shows("هفتهٔ پلانک"))
        a.click("ساخت چالش جدید")
        waitFor { a.webPath() == "/challenges/create" }
        a.click("بازگشت")
        a.see { a.shows("۵ روز کشش صبحگاهی") }
        // The completed filter shows the plank week and hides the running stretch challenge, and
        // the all filter shows both again.
        a.click("کامل‌شده")
        a.see { a.shows("هفتهٔ پلانک") }
        assertFalse(a.shows("۵ روز کشش صبحگاهی"))
        a.click("همه")
        a.see { a.shows("هفتهٔ پلانک") && a.shows("۵ روز کشش صبحگاهی") }
        a.click("هفتهٔ پلانک")
        a.see { a.shows("هفت روز پشت سر هم پلانک.") }
        assertTrue(a.shows("۱۰۰٪"))
    }

    @Test
    fun checkinThatCompletesTheChallengeReloadsIt() {
        val a = launch("/challenges/stretch-5")
        // stretch-5 opens at 80%, with day 5 not yet checked (·).
        a.see { a.shows("۸۰٪") }
        assertEquals(listOf("روز ۵", "·"), a.chip("روز ۵"))
        a.click("+")
        a.click("+")
        // Two taps on + take the value from 0 to 2, shown in ASCII digits.
        a.see { a.shows("2") }
        a.type("x".repeat(400), 1)
        a.click("ثبت")
        a.see { a.shows("🎉 چالش را کامل کردی!") && a.shows("۱۰۰٪") }
        assertEquals(listOf("روز ۵", "✓"), a.chip("روز ۵"))
        // The completing check-in makes the page fetch the challenge again, so there are two GETs:
        // the first load and the reload.
        assertEquals(2, Stub.log.count { it == "GET challenges/stretch-5" })
        // Saving again the same day no longer completes it.
        a.click("ثبت")
        a.see { a.shows("ثبت شد ✓") }
    }

    @Test
    fun valueRulesAndAPickedDay() {
        val a = launch("/challenges/run-500")
        // run-500 opens at 24%.
        a.see { a.shows("۲۴٪") }
        // Below zero stays 0, and 0 is not sent: this challenge needs a value.
        a.click("−")
        a.see { a.shows("0") }
        a.click("ثبت")
        a.see { a.shows("مقدار را وارد کن.") }
        // Persian digits become ASCII, other characters go.
        a.type("۲۹a.5")
        a.see { a.shows("29.5") }
        // + adds one: 29.5 becomes 30.5.
        a.click("+")
        a.see { a.shows("30.5") }
        assertEquals(listOf("روز ۷", "·"), a.chip("روز ۷"))
        // Picking day 7 before saving files the value on that day, so its chip turns ✓ while day
        // 11 stays ·.
        a.click("روز ۷")
        a.click("ثبت")
        a.see { a.shows("ثبت شد ✓") && a.shows("۳۰٪") }
        assertEquals(listOf("روز ۷", "✓"), a.chip("روز ۷"))
        assertEquals(listOf("روز ۱۱", "·"), a.chip("روز ۱۱"))
    }
}
