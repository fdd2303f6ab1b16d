package com.zalveria.app

import android.Manifest
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.zalveria.app.data.Api
import com.zalveria.app.ui.Screen
import com.zalveria.app.ui.fa
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
class EditorTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { Stub.start(); Stub.signIn() }
    @After fun stop() = Stub.stop()

    /** [n] red 200x100 JPEGs as the device's MediaStore images. */
    private fun gallery(n: Int) {
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }.toByteArray()
        val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = shadowOf(app.contentResolver)
        for (id in 1L..n) {
            resolver.registerInputStreamSupplier(ContentUris.withAppendedId(base, id)) { jpeg.inputStream() }
        }
        Media.images = n
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
    }

    /** The MediaStore's images table; the bytes come from the resolver's registered streams. */
    class Media : ContentProvider() {
        companion object { var images = 0 }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply { for (id in 1..images) addRow(arrayOf<Any>(id.toLong())) }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

    /** Opens the new-post editor from the create sheet. */
    private fun openEditor(): MainActivity = launch().also { it.click("ساختن"); it.click("پست جدید") }

    /** The gallery's image tiles (square, a quarter of the width), in grid order. */
    private fun MainActivity.tiles() = nodes().filter {
        it.config.getOrNull(SemanticsActions.OnClick) != null && it.size.width > 60 && it.size.width == it.size.height && it.size.width < window.decorView.width / 2
    }

    private fun MainActivity.tapTile(i: Int) {
        waitFor { tiles().size > i }
        tiles()[i].config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun galleryPicksOneShotOrManyUpToTen() {
        grant(); gallery(12)
        val a = openEditor()
        waitFor { a.tiles().size == 12 && a.shows("یک عکس انتخاب کن") }
        a.tapTile(0)
        waitFor { !a.shows("یک عکس انتخاب کن") }
        // Single mode swaps the shot: going multi then shows one picked tile.
        a.tapTile(1)
        a.click("انتخاب چندتایی")
        waitFor { a.texts().count { it == "۱" } == 1 }
        // Each tap waits for its shot's number, as a finger would wait to see it.
        for (i in 2..11) { a.tapTile(i); waitFor { a.tiles().size == 12 && a.texts().contains(minOf(i, 10).fa()) } }
        Thread.sleep(300); waitFor { true }
        assertFalse(a.texts().contains("۱۱"))
        // A picked tile tapped again in multi mode is let go.
        a.tapTile(1)
        waitFor { !a.shows("۱۰") }
    }

    @Test
    fun galleryAsksForThePermissionThenShowsTheImages() {
        gallery(3)
        val a = openEditor()
        a.click("اجازهٔ دسترسی به عکس‌ها")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        grant()
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        waitFor { a.tiles().size == 3 && !a.shows("اجازهٔ دسترسی به عکس‌ها") }
        // Coil draws the red shot into its tile.
        waitFor { a.tiles()[0].boundsInWindow.center.let { a.drawn().getPixel(it.x.toInt(), it.y.toInt()) }.let { Color.red(it) > 200 && Color.green(it) < 60 } }
    }

    @Test
    fun cropRatioAndFilterAreBakedIntoThePublishedPost() {
        grant(); gallery(12)
        val a = openEditor()
        a.tapTile(0)
        waitFor { !a.shows("یک عکس انتخاب کن") }
        a.click("قاب")
        a.click("۴:۵")
        a.click("بعدی")
        // The filter strip shows its first filters; a finger scrolls it to the rest.
        waitFor { a.nodes().any { n -> n.children.any { "سرد" in it.words() } } }
        val strip = a.nodes().first { n -> n.config.getOrNull(SemanticsActions.ScrollBy) != null && n.children.any { "سرد" in it.words() } }
        strip.config[SemanticsActions.ScrollBy].action!!.invoke(2000f, 0f)
        a.click("سیاه‌وسفید")
        a.click("بعدی")
        a.type("دویدن صبح")
        app.cacheDir.listFiles()?.forEach { it.delete() }
        a.click("اشتراک‌گذاری")
        waitFor(15000) { "POST posts" in Stub.log && a.nav.current == Screen.Feed }
        // The 200x100 red shot in a 4:5 frame, in black and white.
        val baked = app.cacheDir.listFiles()!!.single { it.name.endsWith(".jpg") }
        val bmp = BitmapFactory.decodeFile(baked.path)
        assertEquals(200 to 250, bmp.width to bmp.height)
        val px = bmp.getPixel(100, 125)
        assertTrue(abs(Color.red(px) - Color.green(px)) < 12 && Color.red(px) < 120)
        val feed = runBlocking { Api.get("feed") }
        // The feed's route is area B's; with it, the new post heads the feed and its image is served.
        if (feed.code != 404) {
            val post = feed.json!!.getJSONArray("data").getJSONObject(0)
            assertEquals("دویدن صبح", post.getString("body"))
            val url = post.getJSONArray("images").getString(0)
            val bytes = java.net.URL(url).readBytes()
            assertEquals(200, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        }
    }

    @Test
    fun textOnlyCaptionIsFullScreenAndGoesBackToTheGallery() {
        grant(); gallery(1)
        val a = openEditor()
        a.click("فقط متن")
        waitFor { "نوشته" in a.texts() }
        // One header: the app's top bar, with its own back control, is not drawn over the editor.
        assertFalse(a.shows("بازگشت"))
        a.click("بستن")
        waitFor { "عکس‌ها" in a.texts() }
        assertEquals(Screen.NewPost, a.nav.current)
    }

    @Test
    fun pollAndQuestionStickersAreSentAndCleared() {
        grant(); gallery(1)
        val a = openEditor()
        a.click("فقط متن")
        a.click("نظرسنجی")
        a.type("کدام ورزش؟", 1)
        a.type("دویدن", 2)
        a.click("اشتراک‌گذاری")
        // The stand-in wants both options: the poll went with the post, and its message shows.
        waitFor { a.shows("هر دو گزینهٔ نظرسنجی") }
        assertFalse("POST posts" in Stub.log && a.nav.current == Screen.Feed)
        a.click("حذف نظرسنجی")
        waitFor { !a.shows("حذف نظرسنجی") }
        a.click("سؤال")
        a.click("اشتراک‌گذاری")
        waitFor { a.shows("متن سؤال را بنویس") }
        a.click("حذف سؤال")
        a.click("نظرسنجی")
        a.type("کدام ورزش؟", 1)
        a.type("شنا", 3)
        a.click("اشتراک‌گذاری")
        waitFor { a.nav.current == Screen.Feed }
    }
}
