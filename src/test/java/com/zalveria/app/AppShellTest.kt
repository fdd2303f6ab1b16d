/*
 * Robolectric tests for the app shell: sign-in by password and by SMS code, tabs, back handling
 * and deep links, the create sheet, push and polled notifications, queued tracking records and
 * their sync, and signing out. Each test runs against Stub and checks the outcome through
 * Session.token, the navigator's current screen, Stub.log, WorkManager's unique work named
 * "pull-notifications" and the "notify" shared preferences. Tracking is driven through the
 * activity's own methods rather than its buttons, with the service built from each started intent
 * as the app would start it.
 */
package com.zalveria.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import com.zalveria.app.data.Sync
import com.zalveria.app.notify.FcmService
import com.zalveria.app.notify.PullWorker
import com.zalveria.app.tracking.PendingStore
import com.zalveria.app.tracking.TrackerHub
import com.zalveria.app.tracking.TrackerService
import com.zalveria.app.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class AppShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through the shadow NotificationManager, so it lists every notification posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    @Test
    fun loginByPasswordStartsPushAndPolling() {
        val a = launch()
        a.click("ورود با رمز عبور")
        // The second argument picks the field by index: 0 is the username and 1 the password.
        a.type("sara", 0)
        a.type("wrong", 1)
        a.click("ورود")
        waitFor { a.shows("نام کاربری یا رمز عبور نادرست است.") }
        // Only the password is typed again; the username from the first attempt is kept.
        a.type("secret123", 1)
        a.click("ورود")
        // A successful login also fetches the push config.
        waitFor { Session.token != null && a.shows("کاوش") && "GET push/config" in Stub.log }
        // Exactly one unique polling work must be queued after login.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pull-notifications").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun loginBySmsCode() {
        val a = launch()
        // A ten-digit number is refused with a message; the eleven-digit one moves on to the code
        // step.
        a.type("1234567890")
        a.click("دریافت کد")
        waitFor { a.shows("شماره موبایل معتبر نیست.") }
        a.type("09121234567")
        a.click("دریافت کد")
        waitFor { a.shows("کد تأیید را وارد کن") }
        // A wrong code shows its message and keeps the code step open for another try.
        a.type("11111")
        a.click("ورود")
        waitFor { a.shows("کد تأیید نادرست است.") }
        a.type("12345")
        a.click("ورود")
        waitFor { Session.token != null && a.shows("کاوش") }
    }

    /**
     * A shorthand for the navigator's current screen.
     */
    private val MainActivity.screen get() = nav.current

    @Test
    fun tabsBackAndDeepLink() {
        Stub.signIn()
        // Opening a link lands on the diet plan 3 screen and mirrors its path.
        val a = launch("https://app.example/diet/plans/3")
        waitFor { a.screen == Screen.DietPlan(3) && a.webPath() == "/diet/plans/3" }
        // Back from a deep-linked screen goes to the feed instead of closing the app.
        a.click("بازگشت")
        waitFor { a.screen == Screen.Feed }
        a.click("کاوش")
        waitFor { a.screen == Screen.Explore }
        a.click("اعلان‌ها")
        waitFor { a.screen == Screen.Notifications }
        // System back returns to the previous tab; one more back on Explore finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        waitFor { a.screen == Screen.Explore }
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun createSheetOpensItsTargets() {
        Stub.signIn()
        val a = launch()
        a.click("ساختن")
        waitFor { a.shows("چه چیزی می‌سازی؟") }
        a.click("پست جدید")
        // Choosing a target opens it and closes the sheet.
        waitFor { a.screen == Screen.NewPost && !a.shows("چه چیزی می‌سازی؟") }
        a.click("بستن")
        a.click("ساختن")
        a.click("یک چالش تازه بساز")
        // Creating a challenge opens a web path rather than a native screen.
        waitFor { a.webPath() == "/challenges/create" }
    }

    @Test
    fun pushTokenIsSentAndAMessageShownOnce() {
        Stub.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        // A new token is posted to the server.
        service.onNewToken("device-token-1")
        waitFor { "POST push/token" in Stub.log }
        // The same message, id 9, is delivered twice, but only one notification is shown.
        val message = RemoteMessage.Builder("app@fcm").setData(mapOf("id" to "9", "type" to "like", "text" to "لایک", "url" to "/posts/1")).build()
        service.onMessageReceived(message)
        service.onMessageReceived(message)
        assertEquals(1, notifications.size)
    }

    @Test
    fun pullWorkerFirstRunOnlyMarksLaterRunsShow() {
        Stub.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val prefs = app.getSharedPreferences("notify", Context.MODE_PRIVATE)
        // The first run has no stored mark: it posts nothing and only stores the newest id, 4.
        runBlocking { TestListenableWorkerBuilder<PullWorker>(app).build().doWork() }
        assertEquals(0, notifications.size)
        assertEquals(4, prefs.getInt("last_id", -1))
        // Rewinding the mark to 2 makes the next run show two notifications and store 4 again.
        prefs.edit().putInt("last_id", 2).commit()
        runBlocking { TestListenableWorkerBuilder<PullWorker>(app).build().doWork() }
        assertEquals(2, notifications.size)
        assertEquals(4, prefs.getInt("last_id", -1))
    }

    @Test
    fun trackingQueuesARecordThatSyncSends() {
        Stub.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val sensors = app.getSystemService(SensorManager::class.java)
        val step = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(step)
        val a = launch()
        // Tracking is started, paused, resumed and stopped through the activity's methods; each
        // call starts the service with a new intent.
        a.startTracking("walk")
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(TrackerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(TrackerHub.isActive)
        // Totals 100 and 140 give the 40 steps asserted on the queued record.
        for (total in listOf(100f, 140f)) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(floatArrayOf(total)).build())
        a.pauseTracking()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The hub's state JSON reports the paused status once the pause intent is handled.
        assertTrue(TrackerHub.stateJson().contains("\"status\":\"paused\""))
        a.resumeTracking()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        a.stopTracking()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        assertFalse(TrackerHub.isActive)
        assertEquals(40, PendingStore(app).all().getJSONObject(0).getInt("steps"))
        // A flush that sends everything returns true and leaves the queue empty.
        assertTrue(runBlocking { Sync.flush(app) })
        assertEquals(0, PendingStore(app).all().length())
    }

    @Test
    fun unauthorizedAnswerLogsOut() {
        Stub.signIn()
        val a = launch()
        waitFor { a.shows("کاوش") }
        Stub.serve() // a new stand-in: the token is no longer known
        // Any request answered as unauthorized signs out: the login screen returns and the token
        // is cleared.
        runBlocking { Api.get("me") }
        waitFor { a.shows("ورود یا ثبت‌نام") && Session.token == null }
    }

    @Test
    fun logoutForgetsTheDevice() {
        Stub.signIn()
        // A stored device token is what makes logout ask the server to remove it.
        app.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putString("fcm_token", "device-token-1").commit()
        val a = launch()
        waitFor { a.shows("کاوش") }
        a.logout()
        waitFor { a.shows("ورود یا ثبت‌نام") && Session.token == null && "POST push/token/remove" in Stub.log }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pull-notifications").get()
        // Logout cancels the polling work and removes the stored device token.
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        assertNull(app.getSharedPreferences("notify", Context.MODE_PRIVATE).getString("fcm_token", null))
    }
}
