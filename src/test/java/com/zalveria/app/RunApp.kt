package com.zalveria.app

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (README): MainActivity in Robolectric against the backend stand-in, signed in as
 * -Dlogin (empty: the login screen), opened on -Dlink if given; saves a screenshot to -Dshot and
 * prints the texts on screen. Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class RunApp {
    @Test
    fun run() {
        Stub.start()
        try {
            val login = System.getProperty("login", "sara")
            if (login.isNotEmpty()) Stub.signIn(login, System.getProperty("password", "secret123"))
            val activity = launch(System.getProperty("link")?.ifEmpty { null })
            repeat(30) { waitFor { true }; Thread.sleep(30) }
            val bitmap = activity.drawn()
            val shot = File(System.getProperty("shot", "target/screen.png"))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + shot.absolutePath)
            println("Texts on screen:")
            activity.texts().forEach { println("  $it") }
        } finally {
            Stub.stop()
        }
    }
}
