/*
 * Robolectric tests cover choosing, comparing, downloading, installing, deleting and sharing Bible
 * versions, plus the settings sheet, the About screen and ads. They drive the version dialog from
 * MainActivity's menu and the VersionsActivity list. Downloads are simulated by setting statuses
 * on Robolectric's shadow DownloadManager request and broadcasting ACTION_DOWNLOAD_COMPLETE. Each
 * outcome is checked through app.database, the files on disk and the views.
 */
package com.raltetra.bible

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import billing.Billing
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig
import com.raltetra.bible.filechooser.FileChooserResult
import com.raltetra.bible.model.BibleSource
import com.raltetra.bible.model.StorageFiles
import com.raltetra.bible.model.VersionDialogs
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.AdPurchaseState
import com.raltetra.bible.util.BibleListAdapter
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VersionsTest {
    private val app get() = App.instance

    private fun waitForLoads() {
        repeat(20) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
    }

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitForLoads() }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first laid-out row with a TextView whose text equals the given text exactly.
     * first throws NoSuchElementException when no row matches.
     */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    /** Opens the version list from the reading screen's menu. */
    private fun openVersionList(activity: MainActivity): MaterialDialog {
        shadowOf(activity).clickMenuItem(R.id.action_version)
        waitForLoads()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** An installed version whose file is in the app's version folder. */
    private fun installSample(): BibleSource {
        // The version file is written into the app's version folder, and the source points at that
        // path.
        val file = StorageFiles.getComFile("sample.yes").apply { writeText("sample") }
        return BibleSource().apply {
            id = "sample"; name = "Sample Version"; description = ""; code = "sample"; path = file.path
            // Registered as chosen and active so it appears in the installed list. The source is
            // returned so a test can check later that its file was deleted.
            chosen = true; active = true; presetName = "sample"
        }.also { app.database.addSource(it) }
    }

    @Test
    fun versionListSwitchesTheReadingBible() {
        installSample()
        val activity = start()
        val list = openVersionList(activity).recyclerView
        val names = texts(list)
        assertTrue(names.toString(), listOf("King James Version", "Sample Version", "World English Bible").all { it in names })
        // The installed list is expected to hold the sample and other versions, while this name
        // must be absent.
        assertFalse("American Standard Version" in names)
        val other = app.bibles.first { it != activity.bible }
        row(list, other.name).performClick()
        waitForLoads()
        assertEquals(other, activity.bible)
        assertEquals(other.name, activity.supportActionBar!!.title)
        assertTrue(activity.verseAdapter!!.itemCount > 0)
        // Choosing a version closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun compareAddsAndRemovesBiblesAndKeepsTheList() {
        val activity = start()
        // The row for verse 1 is found by number, not by position, before it is selected.
        val index = activity.verseAdapter!!.findVerseIndex("1")
        val verse = activity.verseAdapter!!.getVerse(index)!!
        activity.verseContainer.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        activity.findViewById<View>(R.id.selection_compare).performClick()
        val compare = ShadowDialog.getLatestDialog() as AlertDialog
        compare.findViewById<View>(R.id.add_bible).performClick()
        waitForLoads()
        // The add button opens a picker over the compare dialog; picking a Bible adds a second row
        // below the first.
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        row(picker.recyclerView, "King James Version").performClick()
        waitForLoads()
        val rows = compare.findViewById<ViewGroup>(R.id.compare_rows)
        assertEquals(2, rows.childCount)
        assertEquals("King James Version", rows.getChildAt(1).findViewById<TextView>(R.id.compare_name).text)
        assertTrue(rows.getChildAt(1).findViewById<TextView>(R.id.compare_text).text.contains("In the beginning"))
        assertEquals("King James Version", app.preferences.getString(App.comparingBiblesPrefKey, null))

        compare.dismiss()
        activity.showCompare(verse)
        waitForLoads()
        val again = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ViewGroup>(R.id.compare_rows)
        assertEquals(2, again.childCount)
        again.getChildAt(1).findViewById<View>(R.id.compare_remove).performClick()
        assertEquals(1, again.childCount)
        // Removing the last compared Bible leaves an empty string, not a missing key.
        assertEquals("", app.preferences.getString(App.comparingBiblesPrefKey, null))
    }

    @Test
    fun compareLeavesOutABibleThatLacksTheBook() {
        // Position (0, 1, 2) is set, with kjvs stored as the compared Bible, before the activity
        // starts.
        app.position.setPosition(0, 1, 2)
        app.preferences.edit().putString(App.comparingBiblesPrefKey, app.findBible("kjvs")!!.name).commit()
        val activity = start()
        activity.showCompare(activity.verseAdapter!!.getVerse(activity.verseAdapter!!.findVerseIndex("5"))!!)
        waitForLoads()
        // A single row is expected, so kjvs adds no row at this position.
        assertEquals(1, (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ViewGroup>(R.id.compare_rows).childCount)
    }

    @Test
    fun versionsScreenDownloadsAndInstallsAPreset() {
        val activity = Robolectric.buildActivity(VersionsActivity::class.java).setup().get()
        waitForLoads()
        val list = activity.findViewById<RecyclerView>(R.id.version_list)
        // Only presets not yet installed are listed here, so the list holds just the one
        // downloadable version.
        assertEquals(listOf("World English Bible"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.long_name).text.toString() })
        row(list, "World English Bible").findViewById<View>(R.id.dl_btn).performClick()
        waitForLoads()

        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Exactly one request is queued, and its id is read from the first row of a query.
        assertEquals(1, shadowOf(downloads).requestCount)
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(downloads).getRequest(id)
        assertEquals("http://versions.example/web.yes", shadowOf(request).uri.toString())
        // Robolectric's DownloadManager leaves the status unset; a real one reports it running.
        shadowOf(request).status = DownloadManager.STATUS_RUNNING
        // Rebinding row 0 after the status changes lets it show the progress bar.
        list.adapter!!.notifyItemChanged(0)
        waitForLoads()
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.dl_progress).visibility)

        // The downloaded file must exist before the completion broadcast, because installing reads
        // it.
        VersionsActivity.downloadFile("web").writeText("web version")
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitForLoads()

        val installed = app.database.findVersion("web")!!
        assertEquals("web version", File(installed.path).readText())
        val done = list.getChildAt(0)
        // After installing, the row hides both its progress bar and its download button.
        assertEquals(View.GONE, done.findViewById<View>(R.id.dl_progress).visibility)
        assertEquals(View.GONE, done.findViewById<View>(R.id.dl_btn).visibility)
    }

    @Test
    fun aVersionDownloadThatFinishesAfterItsListShrankIsInstalled() {
        val activity = Robolectric.buildActivity(VersionsActivity::class.java).setup().get()
        waitForLoads()
        val list = activity.findViewById<RecyclerView>(R.id.version_list)
        row(list, "World English Bible").findViewById<View>(R.id.dl_btn).performClick()
        waitForLoads()
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        // The list is replaced meanwhile by one without the row that started the download
        (list.adapter as BibleListAdapter).bibles = ArrayList()

        VersionsActivity.downloadFile("web").writeText("web version")
        shadowOf(shadowOf(downloads).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitForLoads()
        assertEquals("web version", File(app.database.findVersion("web")!!.path).readText())
    }

    @Test
    fun editModeDeletesAndSharesAnInstalledVersion() {
        val source = installSample()
        val activity = start()
        val dialog = openVersionList(activity)
        // The negative button switches the dialog into edit mode, which shows each installed
        // version's delete button.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        waitForLoads()
        val sample = row(dialog.recyclerView, "Sample Version")
        assertEquals(View.VISIBLE, sample.findViewById<View>(R.id.delete_btn).visibility)

        sample.findViewById<View>(R.id.send_btn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Sending shares the version file as a content URI inside a chooser.
        assertEquals("content", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)

        sample.findViewById<View>(R.id.delete_btn).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitForLoads()
        assertNull(app.database.findVersion("sample"))
        // Confirming the delete removes the database entry, the file and the row.
        assertFalse(File(source.path).exists())
        assertFalse("Sample Version" in texts(dialog.recyclerView))
    }

    @Test
    fun versionFileFromTheChooserIsInstalled() {
        // External storage is marked mounted before the chooser's folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = start()
        openVersionList(activity).getActionButton(DialogAction.NEUTRAL).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VersionDialogs.fileRequestCode, chooser.requestCode)
        val config = chooser.intent.getParcelableExtra<FileChooserConfig>("config")!!
        // The name filter accepts this compressed name in mixed case and rejects a plain text
        // file.
        assertTrue("My.Bible.YES.GZ".matches(Regex(config.fileNameFilter)))
        assertFalse("notes.txt".matches(Regex(config.fileNameFilter)))
        assertEquals(FileChooserActivity::class.java.name, chooser.intent.component!!.className)

        val file = File(Environment.getExternalStorageDirectory(), "Mine.yes").apply { writeText("mine") }
        val result = FileChooserResult().apply { filePath = file.path }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("result", result))
        // The installed source takes its name from the chosen file's name without the extension,
        // and its path holds a readable copy of the content.
        val source = app.database.getSources().single { it.name == "Mine" }
        assertEquals("mine", File(source.path).readText())
    }

    @Test
    fun settingsSheetChangesSkinTextSizeAndFont() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        waitForLoads()
        val sheet = activity.supportFragmentManager.findFragmentByTag("settings")!!.requireView()
        val skins = sheet.findViewById<ViewGroup>(R.id.skin_list)
        (0 until skins.childCount).map { skins.getChildAt(it) as TextView }.first { it.text == "Lime" }.performClick()
        waitForLoads()
        assertEquals("Lime", app.preferences.getString(App.bookPrefKey, null))
        assertEquals("Lime", App.skin.name)
        assertEquals(ContextCompat.getColor(app, R.color.md_lime_theme), (activity.verseContainer.background as ColorDrawable).color)

        val size = activity.verseAdapter!!.fontSize
        sheet.findViewById<View>(R.id.text_larger).performClick()
        val fonts = sheet.findViewById<ViewGroup>(R.id.font_list)
        (0 until fonts.childCount).map { fonts.getChildAt(it) as TextView }.first { it.text == "monospace" }.performClick()
        waitForLoads()
        val text = activity.verseContainer.getChildAt(1).findViewById<TextView>(R.id.verseText)
        // One press of the larger-text button adds 2 to the adapter's font size. Picking monospace
        // sets the typeface that app.getTypeface gives for that name.
        assertEquals(size + 2, activity.verseAdapter!!.fontSize)
        assertEquals(app.getTypeface("monospace"), text.typeface)
    }

    @Test
    fun aboutShowsItsTextAndStartsRateAndShare() {
        val main = start()
        shadowOf(main).clickMenuItem(R.id.action_about)
        assertEquals(About::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val about = Robolectric.buildActivity(About::class.java).setup().get()
        // The About screen is built on its own. Its texts are checked, then the rate and share
        // buttons' started intents.
        assertTrue(about.findViewById<TextView>(R.id.licenseTV).text.contains("Privacy Policy"))
        assertTrue(about.findViewById<TextView>(R.id.maker_tv).text.contains("v 1.3.4"))
        about.findViewById<View>(R.id.rate_btn).performClick()
        // The rate button opens the store page for this package.
        assertEquals("market://details?id=${about.packageName}", shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.share_btn).performClick()
        assertTrue(shadowOf(about).nextStartedActivity.dataString!!.startsWith("https://www.facebook.com/sharer/"))
    }

    @Test
    fun adsShowOnlyWithoutTheAdFreePurchase() {
        val looper = shadowOf(Looper.getMainLooper())
        val ads = AdManager(app, "", "unit", "placement", 2, 0L)
        ads.preload()
        // The comment below ties a shown ad to a next load scheduled one minute after the current
        // uptime.
        ads.showIfReady()
        // A shown ad schedules the next load a minute later.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 60_000), looper.nextScheduledTaskTime)
        ads.release()

        // With the ad-free product marked as purchased, the same steps must leave nothing
        // scheduled on the main looper.
        Billing.setPurchased(AdPurchaseState.AD_FREE_PRODUCT, true)
        try {
            val paid = AdManager(app, "", "unit", "placement", 2, 0L)
            paid.preload()
            paid.showIfReady()
            assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        } finally {
            Billing.setPurchased(AdPurchaseState.AD_FREE_PRODUCT, false)
        }
    }
}
