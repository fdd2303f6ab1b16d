package com.zalveria.app

import com.zalveria.app.data.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @Before fun start() = Stub.start()
    @After fun stop() = Stub.stop()

    @Test
    fun loginByPassword() {
        val activity = launch()
        waitFor { activity.shows("ورود یا ثبت‌نام") }
        activity.click("ورود با رمز عبور")
        activity.type("sara", 0)
        activity.type("secret123", 1)
        activity.click("ورود")
        try { waitFor { Session.token != null && activity.shows("کاوش") } } finally { println(activity.texts() + Session.token) }
        waitFor { Session.token != null && activity.shows("کاوش") }
        println(activity.texts())
        assertTrue(activity.shows("خانه"))
    }
}
