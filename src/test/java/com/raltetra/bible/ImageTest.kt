/*
 * Robolectric tests that drive the verse picture editor as a user would. Each test stores a
 * selected verse on the app, starts the screen, and draws its drawing view into an offscreen
 * bitmap so that layout and posted refits run. It then acts through clicks, taps, drags, key
 * presses and simulated activity or permission results, and checks the stickers, the background
 * and the files written. idle() sleeps briefly and then advances the main looper, so work finished
 * on other threads and posted back gets to run; most helpers call it after acting so the
 * assertions see a settled screen. Tests that use online backgrounds serve a list and JPEGs from a
 * local HttpServer kept in server, which is stopped after every test.
 */
package com.raltetra.bible

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.util.ColorUtils
import com.raltetra.bible.util.DrawingView
import com.raltetra.bible.util.ItemStripLayout
import com.raltetra.bible.util.StackLayout
import com.raltetra.bible.util.TextSticker
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import et.tigrinya.tigrigna.bible.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The verse picture creator, started as the reading screen's "share as image" starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ImageTest {
    /**
     * Read from App.instance on every use, so each test works with the application Robolectric
     * created for that test.
     */
    private val app get() = App.instance
    /**
     * Set only by the tests that start a local server; stopServer stops it with no delay so its
     * port and handler threads do not outlive the test.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * The verse has to be on the app before the activity is built, because the screen reads it
     * during setup. With null the screen shows its error dialog instead, so nothing is drawn.
     */
    private fun start(verse: Verse? = genesis1("3")): ImageCreaterActivity {
        app.selectedVerse = verse
        return Robolectric.buildActivity(ImageCreaterActivity::class.java).setup().get().also { idle(); if (verse != null) draw(it) }
    }

    /** Draws the picture as the screen does, lets the posted refits run, and draws it again. */
    private fun draw(activity: ImageCreaterActivity) = repeat(3) {
        // Because repeat is inline, this return leaves draw altogether rather than skipping one
        // pass.
        val view = activity.drawingView ?: return
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        idle()
    }

    /**
     * Loads one chapter of the bundled KJV through a BibleNavigator, which the expected texts in
     * the tests show to be Genesis 1. It returns the verse whose number string matches; first
     * throws if there is none.
     */
    private fun genesis1(num: String): Verse {
        val kjv = app.findBible("kjv")!!
        return loadVerses(kjv, BibleNavigator(kjv, 0, 0, 1)).first { it.verseNum == num }
    }

    /**
     * Each call runs ten rounds of a 30 ms real sleep, for threads such as loaders and downloads,
     * followed by 100 ms of main looper time. That is about 300 ms of wall time and 1 s of looper
     * time per call.
     */
    private fun idle() = repeat(10) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * This is the drawing view's live list, so tests can edit stickers in place and the screen
     * sees the change.
     */
    private fun stickers(activity: ImageCreaterActivity): List<TextSticker> = activity.drawingView!!.getTextDrawData()

    /**
     * Scrolling first binds a holder for the position; without it findViewHolderForAdapterPosition
     * can return null and the !! throws.
     */
    private fun tile(activity: ImageCreaterActivity, position: Int) {
        val strip = activity.findViewById<RecyclerView>(R.id.imageRecycler)
        strip.scrollToPosition(position)
        idle()
        strip.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Picks pure red in the colour dialog that is showing (hue 0, top right of the square) and presses OK. */
    private fun pickRed() {
        idle()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val square = picker.findViewById<View>(yuku.ambilwarna.R.id.ambilwarna_viewSatBri)
        // The tap lands on the top row, past the square's right edge; the test relies on the
        // picker reading this as its top right corner.
        touch(square, square.width * 2f, 0f)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * A tap with no movement: down and up at the same point 50 ms apart, sent straight to the
     * view.
     */
    private fun touch(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Produces a solid blue JPEG at quality 90. Tests tell images apart by their width, for
     * example 250 for the crop against 400 for its source.
     */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** The system's answer to the last permission request, which ends that request. */
    private fun answer(activity: Activity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // Clearing this Activity field lets the activity take a new requestPermissions call;
        // without it the retry dialog's second request would not go through.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(activity, false)
        // Every requested permission gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    /**
     * Checks up to 100 times with an idle between checks, which is about 30 s of sleeping, and
     * then fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) { if (condition()) return; idle() }
        throw AssertionError("timed out")
    }

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun opensWithTheVerseAsStickersOverTheDefaultBackground() {
        val activity = start()
        val stickers = stickers(activity)
        assertEquals(listOf("And God said, Let there be light: and there was light.", "Genesis 1:3", "King James Version"),
            stickers.map { it.text })
        assertEquals(R.drawable.header_ten, activity.drawingView!!.getImageResId())
        assertEquals(listOf(15f, 86f, 94f), stickers.map { it.posY })
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, stickers[2].alignment)
        assertTrue(stickers[0].font in app.fontManager.fontMap.values)
        // Drawn, with the verse text fitted to its box
        val box = activity.drawingView!!.height * stickers[0].textHeight / 100f
        assertTrue(stickers[0].bounds.height() in box / 2..box)
    }

    @Test
    fun withoutASelectedVerseTheDialogCloses() {
        // No verse is selected here, so the screen shows an error dialog and its OK button
        // finishes the activity.
        val activity = start(null)
        assertEquals("Unexpected Error...\n Please try again.", dialog().contentView!!.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun styleChangesRedrawTheSelectedSticker() {
        val activity = start()
        // Stickers can only be selected once edit mode is on, which also shows the editing tools.
        activity.findViewById<SwitchCompat>(R.id.edit_mode_switch).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editing_tools_container).visibility)
        val verse = stickers(activity)[0]
        // A tap at the centre of the verse's box selects that sticker.
        touch(activity.drawingView!!, verse.bounds.centerX(), verse.bounds.centerY())
        assertEquals(verse, activity.drawingView!!.getSelectedText())

        // Font: the dialog lists the app's fonts
        val row = activity.fontStyleView!!.getChildAt(1) as ViewGroup
        row.getChildAt(0).performClick()
        idle()
        // Position 3 in the dialog must match index 3 of fontMap.values, so the dialog has to list
        // the fonts in the map's order.
        dialog().recyclerView.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle()
        assertEquals(app.fontManager.fontMap.values.toList()[3], verse.font)

        // Colour
        row.getChildAt(2).performClick()
        pickRed()
        assertEquals(Color.RED, verse.textColor)

        // Bold and right alignment
        activity.fontStyleView!!.findViewById<View>(1034353).performClick()
        activity.fontStyleView!!.findViewById<View>(920399639).performClick()
        assertTrue(verse.bold)
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, verse.alignment)

        // Size: the bar makes the box taller, and the text is fitted to it again
        draw(activity)
        val height = verse.textHeight
        val fontSize = verse.fontSize
        val bar = activity.findViewById<View>(R.id.size_seekbar)
        // Ten right key presses each step the seek bar up by one key increment, which makes the
        // box taller.
        repeat(10) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        draw(activity)
        assertTrue(verse.textHeight > height)
        // A taller box must be refitted with a larger font, not just stretched.
        assertTrue(verse.fontSize > fontSize)
    }

    @Test
    fun backgroundsComeFromTheStripAColourOrACroppedGalleryImage() {
        val activity = start()
        val view = activity.drawingView!!
        // Tile 2 is a bundled background; tile 1 opens the colour dialog; tile 0 starts the
        // gallery pick.
        tile(activity, 2)
        assertEquals(R.drawable.nav_header, view.getImageResId())

        // A colour: a gradient from the pick to a shade of it
        tile(activity, 1)
        pickRed()
        // A picked colour becomes a two-stop gradient from the pick to ColorUtils.shade of it at
        // 0.4, drawn into a bitmap 1300 px wide.
        assertArrayEquals(intArrayOf(Color.RED, ColorUtils.shade(Color.RED, 0.4f)), view.getColorMode())
        assertEquals(1300, (view.drawable as BitmapDrawable).bitmap.width)
        // the background shown before the colour can be taken again
        tile(activity, 2)
        assertEquals(R.drawable.nav_header, view.getImageResId())

        // The gallery's pick is cropped by uCrop, and the crop is shown
        tile(activity, 0)
        // The pick is started through a chooser, so the ACTION_PICK intent is nested under
        // EXTRA_INTENT, with request code 847.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(847, pick.requestCode)
        assertEquals(Intent.ACTION_PICK, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // A 400×320 JPEG in the cache acts as the gallery's answer. The screen then starts uCrop
        // with an output file next to the source, named with a _cropped suffix.
        val source = File(app.cacheDir, "picked.jpg").apply { writeBytes(jpeg(400, 320)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        assertEquals(File(app.cacheDir, "picked_cropped.jpg").path, output.path)
        // UCropActivity does not run here, so the test writes the cropped file itself at 250 px
        // wide. A width of 250 in the view shows the crop was used and not the 400 px source; a
        // resource id of -1 means no bundled image is set.
        File(output.path!!).writeBytes(jpeg(250, 200))
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        assertEquals(250, (view.drawable as BitmapDrawable).bitmap.width)
        assertEquals(-1, view.getImageResId())
    }

    @Test
    fun onlineBackgroundsComeFromTheServedListAndDownloadOnTap() {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        val base = "http://127.0.0.1:${http.address.port}"
        // The list has one entry with a large address and one without; only the first is expected
        // to become a tile.
        val files = mapOf(
            "/online.xml" to "<images><image small=\"Sky\" large=\"$base/img/sky.jpg\"/><image small=\"none\"/></images>".toByteArray(),
            "/img/sky.jpg" to jpeg(300, 200))
        http.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // Unknown paths get 404, and a length of -1 means no body is sent.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        http.start()
        // Android creates the app's providers at start; Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        // commit writes synchronously, so the list address is in place before the screen starts
        // and reads it.
        app.preferences.edit().putString(App.ONLINE_IMAGES_URL, "$base/online.xml").commit()
        // A broken list is dropped and fetched again
        val list = File(app.filesDir, "online.xml").apply { writeText("<images><image small=") }
        start()
        waitFor { list.exists() && list.readText().contains("sky.jpg") }

        // A second start reads the repaired list from disk.
        val activity = start()
        val adapter = activity.findViewById<RecyclerView>(R.id.imageRecycler).adapter as ImageAdapter
        // two pickers, eleven bundled, and the one entry with an address
        assertEquals(14, adapter.itemCount)
        // The first tap on the online tile downloads its image into filesDir under the address's
        // last path segment. Only the second tap, once it is downloaded, sets the image as the
        // background; the 300 px width matches the served JPEG.
        tile(activity, 13)
        waitFor { adapter.images!![13].isDownloaded }
        assertTrue(File(app.filesDir, "sky.jpg").exists())
        tile(activity, 13)
        assertEquals(300, (activity.drawingView!!.drawable as BitmapDrawable).bitmap.width)
    }

    /** The strip with one online background, at position 13, whose image is served once [gate] opens. */
    private fun stripWithOneOnlineBackground(gate: CountDownLatch): ImageCreaterActivity {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        val image = jpeg(300, 200)
        http.createContext("/") { exchange ->
            gate.await(20, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.write(image)
            exchange.close()
        }
        http.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        // The list is written straight to filesDir and no list address is set, so the screen works
        // from this file.
        File(app.filesDir, "online.xml").writeText("<images><image small=\"Sea\" large=\"http://127.0.0.1:${http.address.port}/img/sea.jpg\"/></images>")
        return start()
    }

    @Test
    fun anOnlineBackgroundArrivesEvenIfMemoryIsCollectedWhileItDownloads() {
        val gate = CountDownLatch(1)
        val activity = stripWithOneOnlineBackground(gate)
        val adapter = activity.findViewById<RecyclerView>(R.id.imageRecycler).adapter as ImageAdapter
        tile(activity, 13)
        // The garbage collections run while the server is still holding the response back. The
        // download's callback must stay reachable through them, or isDownloaded would never turn
        // true and waitFor would time out.
        repeat(3) { System.gc() }
        gate.countDown()
        waitFor { adapter.images!![13].isDownloaded }
        assertTrue(File(app.filesDir, "sea.jpg").exists())
    }

    @Test
    fun aDownloadedOnlineBackgroundRefreshesItsTileOnTheMainThread() {
        // A count of zero means the server answers at once.
        val activity = stripWithOneOnlineBackground(CountDownLatch(0))
        val adapter = activity.findViewById<RecyclerView>(R.id.imageRecycler).adapter as ImageAdapter
        val threads = CopyOnWriteArraySet<Thread>()
        // Records the thread of every item-changed notification; after the download only the main
        // thread may appear.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                threads.add(Thread.currentThread())
            }
        })
        tile(activity, 13)
        waitFor { adapter.images!![13].isDownloaded }
        idle()
        assertEquals(setOf(Looper.getMainLooper().thread), threads.toSet())
    }

    @Test
    fun resetAsksAndRedrawsTheVerseText() {
        val activity = start()
        // The text is edited in place, so the reset has to restore it from the verse.
        stickers(activity)[0].text = "changed"
        activity.findViewById<View>(R.id.reset).performClick()
        assertEquals("Reset text?", dialog().titleView.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("And God said, Let there be light: and there was light.", stickers(activity)[0].text)
        // Resetting also clears the selection.
        assertEquals(null, activity.drawingView!!.getSelectedText())
    }

    @Test
    fun saveAsksForStorageThenWritesThePictureAndShareSendsIt() {
        val activity = start()
        val save = activity.findViewById<View>(R.id.save_image)
        // Denied for good: only a toast
        save.performClick()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("Permission Error", ShadowToast.getTextOfLatestToast())

        // Denied once: the retry dialog asks again, and the granted permission lets it save
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        save.performClick()
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertEquals("Permission Required", dialog().titleView.text.toString())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        assertEquals("Successfully Saved.", ShadowToast.getTextOfLatestToast())
        // Exactly one file must have been written to BibleImages on external storage. A copy goes
        // to target/ so the picture can be looked at.
        val saved = File(Environment.getExternalStorageDirectory(), "BibleImages").listFiles()!!.single()
        saved.copyTo(File("target/ImageCreaterActivity-saved.jpg"), true)
        val picture = saved.inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(500, picture.width)
        // the verse is drawn over the plain background
        val background = picture.getPixel(0, 0)
        assertTrue((0 until picture.width).any { picture.getPixel(it, picture.height / 4) != background })

        // Sharing writes TextImage.jpg under filesDir/BibleImages and sends it through a content
        // URI in an ACTION_SEND wrapped in a chooser.
        activity.findViewById<View>(R.id.share_image).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        assertEquals("content://et.tigrinya.tigrigna.bible.fileprovider/images/TextImage.jpg",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(File(app.filesDir, "BibleImages/TextImage.jpg").exists())
    }

    // Editing the picture: the emphasis stack, slow handle drags, auto-fit and saved stickers

    /** Presses on (x, y), moves [steps] times by (dx, dy) and lets go; [beforeUp] runs before the finger lifts. */
    private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float, steps: Int, beforeUp: () -> Unit = {}) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..steps)
            // Move i is offset i times (dx, dy) and comes 10 ms after the previous one. For
            // example, dy = 2 over 40 steps moves the finger 80 px.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10L * i, MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, 0))
        beforeUp()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10L * (steps + 1), MotionEvent.ACTION_UP, x + dx * steps, y + dy * steps, 0))
        idle()
    }

    /** Emphasizes the preselected middle word ("be") through the emphasize button's dialog. */
    private fun emphasize(activity: ImageCreaterActivity) {
        activity.fontStyleView!!.emphasizeButton.performClick()
        assertEquals(activity.getString(R.string.emphasis_notice), dialog().titleView.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }

    @Test
    fun droppingTheEmphasisRightAfterSettingIt() {
        val activity = start()
        // The emphasis is set and then dropped right away through the second dialog's negative
        // button. That must leave no layout set and the verse text unchanged.
        activity.fontStyleView!!.emphasizeButton.performClick()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        activity.fontStyleView!!.emphasizeButton.performClick()
        dialog().getActionButton(DialogAction.NEGATIVE).performClick()
        idle()
        assertEquals(null, activity.drawingView!!.getLayoutSet())
        assertEquals("And God said, Let there be light: and there was light.", stickers(activity)[0].text)
    }

    @Test
    fun anEmphasisStackIsDrawnWithoutLooseStickers() {
        val activity = start()
        val view = activity.drawingView!!
        // Loose stickers are removed so that only the stack's single strip and sticker are drawn.
        view.getTextDrawData().clear()
        val sticker = TextSticker().apply { text = "light" }
        val stack = StackLayout().apply { addItem(ItemStripLayout().apply { addItem(sticker) }) }
        view.setLayoutSet(stack)
        draw(activity)
        assertTrue(sticker.bounds != null)
        // After drawing, the stack's right edge must be at 80% of the view's width, within 0.5 px.
        assertEquals(view.width * 0.8f, stack.bounds.right, 0.5f)
    }

    @Test
    fun handlesStayOnTheSelectedStickerWhenARotatedOneIsDrawnAfterIt() {
        val activity = start()
        val view = activity.drawingView!!
        activity.findViewById<SwitchCompat>(R.id.edit_mode_switch).performClick()
        val (verse, reference) = stickers(activity)
        touch(view, verse.bounds.centerX(), verse.bounds.centerY())
        // The reference sticker, drawn after the selected verse, is rotated 90°. The handles must
        // still follow the verse's box and not the last sticker drawn.
        reference.angle = 90
        draw(activity)
        // the width handle sits just outside the box's top right corner
        assertTrue(view.getScaleXRect().contains(verse.bounds.right + 2, verse.bounds.top - 2))
    }

    @Test
    fun slowHandleDragsGrowTheStickerAndTheEmphasisStack() {
        val activity = start()
        val view = activity.drawingView!!
        activity.findViewById<SwitchCompat>(R.id.edit_mode_switch).performClick()
        // Converts dp to px for this view's density; the height handle is found 10 dp right of the
        // box's centre and 13 dp below its bottom.
        val dp = { n: Float -> DrawingView.dpToPx(n, view.resources).toFloat() }
        // The verse's height handle, under the middle of its box, dragged down 2 px at a time
        val verse = stickers(activity)[0]
        touch(view, verse.bounds.centerX(), verse.bounds.centerY())
        draw(activity)
        val height = verse.textHeight
        drag(view, verse.bounds.centerX() + dp(10f), verse.bounds.bottom + dp(13f), 0f, 2f, 40)
        // 40 steps of 2 px move the finger 80 px, which is 80 / height × 100 percent of the view.
        // At least half of that must reach textHeight; for a 2000 px view that is 4%, so at least
        // 2.
        assertTrue(verse.textHeight - height >= 80f / view.height * 100 / 2)

        // The emphasis turns the verse into a stack, which is then selected so its own handles
        // appear.
        emphasize(activity)
        draw(activity)
        val stack = view.getLayoutSet()
        touch(view, stack.bounds.centerX(), stack.bounds.centerY())
        draw(activity)
        // its width handle dragged outward
        val width = stack.width
        val handle = view.getScaleXRect()
        drag(view, handle.centerX(), handle.centerY(), 2f, 0f, 30)
        // 30 steps of 2 px give 60 px across; at least half of that, as a percentage of the view's
        // width, must reach the stack's width.
        assertTrue(stack.width - width >= 60f / view.width * 100 / 2)
        // and its height handle dragged down, which redraws the picture
        draw(activity)
        val stackHeight = stack.height
        // The flag is cleared first so that the check inside the drag, made before the finger
        // lifts, proves the move alone redrew the view.
        shadowOf(view).clearWasInvalidated()
        drag(view, stack.bounds.centerX() + dp(10f), stack.bounds.bottom + dp(13f), 0f, 2f, 40) {
            assertTrue(shadowOf(view).wasInvalidated())
        }
        assertTrue(stack.height - stackHeight >= 80f / view.height * 100 / 2)
    }

    @Test
    fun autoFitIntoAnAreaShorterThanTenPixelTextKeepsAPositiveSize() {
        val activity = start()
        val verse = stickers(activity)[0]
        // a narrow box wraps the verse into many lines, too tall at 10 px for 5% of the picture
        verse.widthPercent = 10f
        verse.textHeight = 5
        draw(activity)
        assertTrue(verse.fontSize > 0)
    }

    @Test
    fun aDrawnStickerCanBeSavedAndReadBack() {
        val activity = start()
        val sticker = stickers(activity)[0]
        // A Java serialization round trip; the font has to come back with the same fontName.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(sticker) } }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as TextSticker
        assertEquals(sticker.text, copy.text)
        assertEquals(sticker.font.fontName, copy.font.fontName)
    }
}
