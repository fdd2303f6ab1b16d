/*
 * Drives MainActivity under Robolectric against the Stub server to check the notifications, saved,
 * menu and wallet screens. Each test signs in through the API and launches the app, optionally on
 * a link. It then taps Compose semantics nodes by the words they show and waits until the text,
 * nav's current Screen or Stub.log shows the outcome. Several checks read server state through Api
 * as well as the UI, so a change must reach both.
 */
package com.zalveria.app

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.zalveria.app.data.Api
import com.zalveria.app.data.Session
import com.zalveria.app.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A fixed 400x800 dp window keeps what is composed on screen, and so which nodes exist, the same
 * on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MenuTest {
    /**
     * Stub.start gives a fresh server and a signed-out app, so each test must call Stub.signIn
     * before launching.
     */
    @Before fun start() = Stub.start()
    // Frames still pending when a test ends (a tap's recomposition) left the next test's screens
    // frozen; running them out first keeps the tests independent of their order.
    @After fun stop() { repeat(5) { waitFor { true } }; Stub.stop() }

    /**
     * The receiver is unused: this delegates to waitFor's default 8 s timeout, whose
     * AssertionError lists the texts on screen.
     */
    private fun Activity.until(done: () -> Boolean) = waitFor(done = done)

    /**
     * Read through reflection and compared with ==, so Screen.Post(1) matches any Screen equal to
     * it.
     */
    private fun MainActivity.screen(): Screen = nav.current

    /** The reminder switch's state, null while none is on screen. */
    private fun Activity.switchOn(): Boolean? =
        nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }?.let { it == ToggleableState.On }

    private fun Activity.toggleSwitch() {
        // Takes the first node with a toggleable state in semantics order, so with two switches on
        // screen the upper one is pressed; OnClick is invoked directly rather than through a
        // touch.
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { true }
    }

    /** Taps the [n]th clickable node (from 0, in screen order) that shows just [text]. */
    private fun Activity.clickNth(text: String, n: Int) {
        // Rows arrive asynchronously, so this waits until more than n matches exist, e.g. n = 2
        // needs three. Here `text in words()` is list membership: a word entry must equal text
        // exactly.
        until { nodes().count { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.words() } > n }
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.words() }[n]
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { true }
    }

    /**
     * GET me is sent under Session's current token, so the count belongs to whoever signed in
     * last; it throws if the reply has no JSON.
     */
    private fun unread() = runBlocking { Api.get("me") }.json!!.getJSONObject("data").getInt("unread_notifications")

    @Test
    fun bellOpensNotificationsMarksThemReadAndARowOpensItsLink() {
        Stub.signIn()
        assertEquals(3, unread())
        val a = launch()
        a.click("اعلان‌ها")
        // Waiting for the read request too keeps the next unread() from racing it.
        a.until { a.shows("مریم احمدی پست شما را پسندید.") && "POST notifications/read" in Stub.log }
        assertEquals(0, unread())
        // A row without a link (the streak reminder) stays put; one with a link opens it.
        a.click("امروز هم نشکنش")
        // The row without a link leaves nav on Notifications.
        assertEquals(Screen.Notifications, a.screen())
        a.click("مریم احمدی پست شما را پسندید.")
        a.until { a.screen() == Screen.Post(1) }
    }

    @Test
    fun reminderSwitchIsSavedAndComesBackOnTheNextVisit() {
        Stub.signIn()
        val a = launch("https://app.example/notifications")
        // The seed starts sara's switch on.
        a.until { a.shows("مریم احمدی") && a.switchOn() == true }
        a.toggleSwitch()
        // Waiting for the POST makes sure the save reached the server before a second activity
        // loads it.
        a.until { a.switchOn() == false && "POST notifications/reminders" in Stub.log }
        val b = launch("https://app.example/notifications")
        b.until { b.shows("مریم احمدی") }
        // b is a new activity that reloads from the server, so false here shows the saved value,
        // not state kept in memory.
        assertEquals(false, b.switchOn())
    }

    @Test
    fun savedShowsYourSavedPostsAndATileOpensThePost() {
        Stub.signIn()
        val a = launch("https://app.example/saved")
        a.until { a.shows("یوگای عصرگاهی") }
        assertFalse(a.shows("دویدن صبحگاهی"))
        a.click("یوگای عصرگاهی")
        a.until { a.screen() == Screen.Post(2) }
    }

    @Test
    fun menuTabShowsProfileCardEntriesAndLogsOut() {
        Stub.signIn()
        val a = launch()
        a.click("منو")
        a.until { a.shows("سارا محمدی") && a.shows("🪙 ۱۲۰") && a.shows("🔥 ۵ روز") }
        // A non-admin account gets no admin entry.
        assertFalse(a.shows("پنل مدیریت"))
        a.click("کیف سکه")
        a.until { a.screen() == Screen.Wallet }
        a.click("بازگشت")
        a.until { a.shows("سارا محمدی") }
        a.click("سارا محمدی")
        a.until { a.screen() == Screen.Profile("sara") }
        a.click("بازگشت")
        a.until { a.shows("خروج از حساب") }
        a.click("خروج از حساب")
        // Logging out both clears Session.token and returns to the login screen.
        a.until { a.shows("ورود یا ثبت‌نام") && Session.token == null }
    }

    @Test
    fun adminsGetTheAdminPanelEntry() {
        Stub.signIn("admin", "admin123")
        val a = launch()
        a.click("منو")
        a.until { a.shows("پنل مدیریت") }
        a.click("پنل مدیریت")
        // The admin entry opens a web screen on the /admin path.
        a.until { a.screen() == Screen.Web("/admin", "پنل مدیریت") }
    }

    @Test
    fun walletRedeemPaysWithCoinsAndTooFewCoinsAreRefused() {
        Stub.signIn()
        val a = launch("https://app.example/wallet")
        a.until { a.shows("🪙 ۱۲۰ کوین") && a.shows("هدیهٔ خوش‌آمد") }
        // The third redeem button costs more than the 120-coin balance.
        a.clickNth("دریافت", 2) // 250 coins
        a.until { a.shows("کوین کافی نداری") }
        // A refused redeem adds no debit line.
        assertFalse(a.shows("−۲۵۰"))
        a.clickNth("دریافت", 0) // 100 coins
        // 120 − 100 leaves 20, and the debit and its discount code appear.
        a.until { a.shows("🪙 ۲۰ کوین") && a.shows("−۱۰۰") && a.shows("کد تخفیف") }
        // The menu's card shows the new balance too.
        a.click("بازگشت")
        a.click("منو")
        a.until { a.shows("🪙 ۲۰") }
    }
}
