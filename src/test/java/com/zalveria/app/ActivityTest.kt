/*
 * Robolectric UI tests of the activity tracker and its report, each run against Stub, which is
 * started before and stopped after every test. Sessions are seeded through activity/sync with
 * Api.post, the screen is driven by its visible texts, and Stub.log is checked for the requests
 * that were sent and for their order. The tracker test plays the foreground service itself: it
 * builds TrackerService from each intent the app starts, passes later intents in with increasing
 * start ids and sends step-counter events through the shadow SensorManager.
 */
package com.zalveria.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import com.zalveria.app.data.Api
import com.zalveria.app.tracking.TrackerService
import com.zalveria.app.ui.Screen
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    /**
     * Read again on every access, so each test sees the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The report's empty text, waited for once a session is gone or before any exists.
     */
    private val empty = "هنوز فعالیتی در این بازه ثبت‌نشده"
    private val share = "💬 انتشار در گروه اجرا"

    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    /** Stores a run of [meters] that started [daysAgo] days ago, as the tracker's sync would. */
    private fun session(daysAgo: Int, meters: Int) = runBlocking {
        // Start time in epoch seconds: daysAgo 7 puts it 604800 seconds before now, and each run
        // lasts 600 seconds.
        val at = System.currentTimeMillis() / 1000 - daysAgo * 86400L
        // The client_uuid depends only on daysAgo, so two sessions in one test use different day
        // offsets.
        val a = JSONObject().put("client_uuid", "t$daysAgo").put("type", "run").put("started_at", at)
            .put("ended_at", at + 600).put("duration_sec", 600).put("distance_m", meters).put("steps", 900)
        assertTrue(Api.post("activity/sync", JSONObject().put("activities", JSONArray().put(a))).ok)
    }

    /**
     * Keeps the query string, so tests can compare the period and date anchor of each report
     * request.
     */
    private fun reports() = Stub.log.filter { it.startsWith("GET activity/report") }

    @Test
    fun trackerCardRunsASessionThatTheReportThenShows() {
        Stub.signIn("reza")
        // Granted up front so starting a session does not stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val sensors = app.getSystemService(SensorManager::class.java)
        // A step counter has to be registered before the service starts, so the service has a
        // sensor to listen to.
        val step = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(step)
        val a = launch()
        a.click("ساختن")
        a.click("شروع ثبت")
        waitFor { a.shows(empty) }
        a.click("🏃 دویدن")
        a.click("▶ شروع")
        // Robolectric only records the start intent; the test builds and starts the service from
        // it itself.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val first = shadowOf(app).nextStartedService
        assertEquals("run", first.getStringExtra(TrackerService.EXTRA_MODE))
        // Each later intent is delivered with the next start id, 1 to 4 across the session.
        val service = Robolectric.buildService(TrackerService::class.java, first).create().startCommand(0, 1)
        // Step readings are cumulative totals: 100 then 160 should show 60 steps on the card.
        for (total in listOf(100f, 160f)) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(floatArrayOf(total)).build())
        waitFor { "۶۰" in a.texts() && a.shows("توقف موقت") }
        a.click("توقف موقت")
        // Pausing starts the service again with a new intent, which must be passed in before the
        // paused state can appear.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { a.shows("متوقف شد") && a.shows("ادامه") }
        a.click("ادامه")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        waitFor { a.shows("توقف موقت") }
        val before = reports().size
        a.click("⏹ پایان و ذخیره")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        // The report that follows the stop is asked for after the session was synced.
        waitFor { a.shows("جلسه‌های ثبت‌شده") && a.shows("▶ شروع") }
        assertTrue(reports().size > before)
        // The last sync has to come before the last report request, so the report already holds
        // the saved session.
        assertTrue(Stub.log.lastIndexOf("POST activity/sync") < Stub.log.lastIndexOf(reports().last()))
    }

    @Test
    fun reportPeriodsComparePreviousAndMoveByTheReportsAnchors() {
        Stub.signIn("reza")
        // 1000 m this week against 500 m the week before gives the 100 percent rise that is waited
        // for below.
        session(0, 1000)
        session(7, 500)
        val a = launch()
        a.click("فعالیت")
        waitFor { a.shows("▲ ۱۰۰٪ نسبت به هفته قبل") && "۷۰" in a.texts() }
        // The first report names only the period, with no date anchor.
        assertEquals("GET activity/report?period=week", reports().last())
        a.click("‹ قبل")
        waitFor { "۳۵" in a.texts() }
        // Moving back adds a d anchor in year-month-day form.
        assertTrue(reports().last().matches(Regex("GET activity/report\\?period=week&d=\\d{4}-\\d\\d-\\d\\d")))
        assertTrue(!a.shows("نسبت به هفته قبل"))
        a.click("بعدی ›")
        waitFor { "۷۰" in a.texts() }
        // Another period starts again from the one that holds today.
        a.click("‹ قبل")
        // Switching period drops the anchor, so the day report is requested without d.
        a.click("روزانه")
        waitFor { a.shows("روند ۷ روز اخیر") && reports().last() == "GET activity/report?period=day" }
        a.click("ماهانه")
        waitFor { a.shows("روند روزانه") && reports().last() == "GET activity/report?period=month" }
        val count = reports().size
        // Changing the metric reuses the loaded report: the count of report requests must stay the
        // same.
        a.click("قدم")
        waitFor { true }
        assertEquals(count, reports().size)
    }

    @Test
    fun shareOpensTheNewPostAndDeleteReloads() {
        Stub.signIn("reza")
        session(0, 2000)
        // Opens straight on the activity dashboard through its path.
        val a = launch("/activity")
        a.click(share)
        // The seed holds posts 1 to 5: the shared session is post 6.
        waitFor { a.nav.current == Screen.Post(6) }
        // Sharing posts to the session's share route before the new post opens.
        assertTrue(Stub.log.any { it.matches(Regex("POST activity/\\d+/share")) })
        a.click("بازگشت")
        // After going back the session is marked as shared and its share button is gone.
        waitFor { a.shows("✓ منتشر شده") && !a.shows(share) }
        a.click("حذف")
        waitFor { a.shows(empty) }
        assertTrue(Stub.log.any { it.matches(Regex("DELETE activity/\\d+")) })
    }

    @Test
    fun failuresShowTheirMessageAndKeepTheDashboard() {
        Stub.signIn("reza")
        session(0, 2000)
        val a = launch("/activity")
        waitFor { a.shows(share) }
        runBlocking {
            // Deletes the session behind the screen's back so the next share fails on a missing
            // activity.
            val id = Api.get("activity/report?period=day").json!!.getJSONArray("logs").getJSONObject(0).getInt("id")
            assertTrue(Api.delete("activity/$id").ok)
        }
        a.click(share)
        waitFor { a.shows("فعالیت پیدا نشد.") }
        // The failed share keeps the user on the activity screen.
        assertEquals(Screen.Activity, a.nav.current)
        // With Stub stopped the next report request cannot connect, and the dashboard keeps its
        // loaded content alongside the message.
        Stub.stop()
        a.click("ماهانه")
        waitFor { a.shows("ارتباط با سرور برقرار نشد") }
        assertTrue(a.shows(share))
    }
}
