/*
 * Robolectric tests drive BackupActivity through its buttons and MaterialDialog confirmations:
 * making a zip backup, restoring one from the list or from the file chooser, sharing and deleting
 * a row, and refusing zips that are not backups or that would write outside the temp folder. Each
 * test starts from the emptied backup folder left by clearBackups, builds the activity with
 * start(), then clicks views and confirms the latest dialog. The work ends some time after the
 * click, so waitFor alternates sleeping with idling the main looper until the list or dialog title
 * changes. Results are checked on disk: zip entry names, highlights read back after reopening the
 * database, title file text, and this process's open file descriptors.
 */
package com.raltetra.bible

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.processphoenix.ProcessPhoenix
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig
import et.tigrinya.tigrigna.bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Read on each access, so it follows App.instance as it stands in the current test.
     */
    private val app get() = App.instance
    /**
     * Backups store this file under internal_titles/, as the entry set checked in the first test
     * shows.
     */
    private val titleFile get() = File(app.filesDir, "titles/Psalms.json")

    @Before
    fun clearBackups() {
        // BACKUP_PATH is fixed once a run, as in one process on a device: each test's emulated
        // storage is placed where it points.
        ShadowEnvironment.setExternalStoragePublicDirectory(
            generateSequence(BackupActivity.BACKUP_PATH) { it.parentFile }.elementAt(6).toPath())
        // Emptied and recreated so no zip from an earlier test shifts the row positions that
        // rowButton and restoreRow use.
        BackupActivity.BACKUP_PATH.deleteRecursively()
        BackupActivity.BACKUP_PATH.mkdirs()
        clearFileProviderRoots()
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun start() = Robolectric.buildActivity(BackupActivity::class.java).setup().get()

    private fun backups(activity: BackupActivity) =
        (activity.findViewById<RecyclerView>(R.id.backups_recycler).adapter as BackupAdapter).backups.orEmpty()

    /**
     * Runs main-looper tasks that fall due within 500 ms of Robolectric's paused clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Tries 100 rounds of a 20 ms real sleep plus a looper idle; the last check turns a condition
     * that never came true into a "timed out" failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(20)
            idle()
        }
        assertTrue("timed out", condition())
    }

    /**
     * Throws if the latest dialog is not a MaterialDialog; dialogTitle instead yields null, so it
     * can be polled before any dialog has appeared.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text?.toString()

    private fun confirm() {
        // The idle lets the work posted by the positive button's click run.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }

    /** The button of a backup row, laid out first. */
    private fun rowButton(activity: BackupActivity, position: Int, id: Int): View {
        val recycler = activity.findViewById<RecyclerView>(R.id.backups_recycler)
        // A RecyclerView binds no view holders until it is measured and laid out, so without this
        // findViewHolderForAdapterPosition returns null and the !! throws; 1080 by 1920 leaves
        // room for the rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /**
     * Returns element 0 because the list is newest first, as the first test asserts.
     */
    private fun backUp(activity: BackupActivity): File {
        val count = backups(activity).size
        activity.findViewById<View>(R.id.backup_button).performClick()
        confirm()
        // Waiting for exactly one more entry also confirms the click made a single zip.
        waitFor { backups(activity).size == count + 1 }
        return backups(activity)[0]
    }

    private fun restoreRow(activity: BackupActivity, position: Int, expectedTitle: String) {
        rowButton(activity, position, R.id.restore_now).performClick()
        confirm()
        waitFor { dialogTitle() == expectedTitle }
    }

    /**
     * Inserts straight into the highlights table; only verseNum varies, every other column is
     * fixed to part 0, book 0, chapter 1 of kjv.
     */
    private fun highlight(verse: String) = app.database.use {
        insert("highlights", null, ContentValues().apply {
            put("verseNum", verse); put("verse", "text"); put("chapter", 1); put("bookIndex", 0)
            put("partIndex", 0); put("bible_name", "kjv"); put("highlight", 0xffff00)
        })
    }

    /** The highlighted verse numbers, read from db.db as it is on disk now. */
    private fun highlighted(): List<String> {
        // Closing first makes the next use open db.db afresh, so a file swapped in by a restore is
        // read rather than an older open handle.
        app.database.close()
        return app.database.use {
            query("highlights", arrayOf("verseNum"), null, null, null, null, "verseNum").use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }!!
    }

    /** Whether this process still holds the file open, read from Linux's /proc/self/fd. */
    private fun isOpen(file: File) = File("/proc/self/fd").listFiles()!!.any {
        // Entries of /proc/self/fd are links to this process's open files; any entry that fails to
        // resolve counts as no match.
        runCatching { it.canonicalPath }.getOrNull() == file.canonicalPath
    }

    private fun assertRestartRequested() {
        // Clicks the positive button of the completion dialog; the next activity started on the
        // app must be ProcessPhoenix's.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(ProcessPhoenix::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun backsUpDatabasesAndTitlesIntoANewestFirstList() {
        titleFile.parentFile!!.mkdirs()
        titleFile.writeText("{\"title\":\"Psalms\"}")
        val older = File(BackupActivity.BACKUP_PATH, "older.zip").apply { writeText("x") }
        // Dated one day (86,400,000 ms) back, so the new backup has to sort before it.
        older.setLastModified(System.currentTimeMillis() - 86_400_000)
        val activity = start()
        activity.findViewById<View>(R.id.backup_button).performClick()
        // This first dialog is only checked; backUp then clicks the button again and confirms the
        // new dialog.
        assertEquals("Backup Confirm", dialogTitle())

        val zip = backUp(activity)

        assertEquals(listOf(zip, older), backups(activity))
        // The name is Bible_ followed by a date with dots, an underscore, a time with colons, then
        // .zip.
        assertTrue(zip.name, zip.name.matches(Regex("Bible_\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.zip")))
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }
        assertEquals(setOf("db.db", "bibles_db", "internal_titles/Psalms.json"), entries)
    }

    @Test
    fun restoresAListedBackupAndAsksForARestart() {
        // Highlight 1 and the text "before" are what the backup captures; they are then replaced
        // by highlight 2 and "after", which the restore must undo.
        highlight("1")
        titleFile.parentFile!!.mkdirs()
        titleFile.writeText("before")
        val activity = start()
        val zip = backUp(activity)
        app.database.use { delete("highlights", "verseNum = ?", arrayOf("1")) }
        highlight("2")
        titleFile.writeText("after")

        restoreRow(activity, 0, "Restore Complete")

        assertEquals(listOf("1"), highlighted())
        assertEquals("before", titleFile.readText())
        // The restore must have closed the zip it read.
        assertFalse("backup left open", isOpen(zip))
        assertRestartRequested()
    }

    @Test
    fun restoresAFilePickedInTheChooser() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        highlight("1")
        val activity = start()
        val zip = backUp(activity)
        app.database.use { delete("highlights", null, null) }
        File(BackupActivity.BACKUP_PATH, "old").mkdirs()
        File(BackupActivity.BACKUP_PATH, "notes.txt").writeText("x")

        activity.findViewById<View>(R.id.restor_fromfile).performClick()
        // The chooser is built from the very intent BackupActivity started for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(FileChooserActivity::class.java, request.intent).setup().get()
        val list = chooser.findViewById<ListView>(R.id.filechooser_lsFile)
        // The first adapter item is skipped; notes.txt being absent shows the chooser lists the
        // folder and the zip but not the text file.
        val rows = (1 until list.adapter.count).map { (list.adapter.getItem(it) as File).name }
        assertEquals(listOf("old", zip.name), rows)
        // Position 2 is the zip, the second of the rows read above.
        shadowOf(list).performItemClick(2)

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        val result = FileChooserActivity.getResult(shadowOf(chooser).resultIntent)!!
        assertEquals(zip.absolutePath, result.filePath)
        // Hands the chooser's result back to BackupActivity, which then asks to confirm the
        // restore.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        assertEquals("Confirm restore", dialogTitle())
        confirm()
        waitFor { dialogTitle() == "Restore Complete" }
        assertEquals(listOf("1"), highlighted())
    }

    @Test
    fun sharesAndDeletesABackupFromItsRow() {
        // The content is not a real zip; sharing and deleting never read it.
        val zip = File(BackupActivity.BACKUP_PATH, "Bible_backup.zip").apply { writeText("zip") }
        val activity = start()

        rowButton(activity, 0, R.id.share_btn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent is wrapped in a chooser and carries a FileProvider URI with a read
        // grant.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("et.tigrinya.tigrigna.bible.fileprovider", uri.authority)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        rowButton(activity, 0, R.id.delete_btn).performClick()
        assertEquals("Confirm deletion", dialogTitle())
        confirm()
        assertFalse(zip.exists())
        assertTrue(backups(activity).isEmpty())
    }

    @Test
    fun refusesAFileThatIsNotABackup() {
        highlight("1")
        // Restoring a non-zip ends in a "Bad backup file" error.
        File(BackupActivity.BACKUP_PATH, "a.zip").writeText("not a zip")
        val activity = start()

        restoreRow(activity, 0, "Restore Error!")
        assertTrue(dialog().contentView!!.text.startsWith("Bad backup file"))

        // An entry that would be written outside the temp folder.
        ZipOutputStream(File(BackupActivity.BACKUP_PATH, "a.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("../../db.db"))
            it.write("x".toByteArray())
        }
        restoreRow(activity, 0, "Restore Error!")
        assertTrue(dialog().contentView!!.text.contains("security attack"))

        // An entry in a sibling folder whose name begins with the temp folder's name.
        val sibling = File(BackupActivity.tempDir.parentFile, BackupActivity.tempDir.name + "_old/db.db")
        ZipOutputStream(File(BackupActivity.BACKUP_PATH, "a.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("../${sibling.parentFile!!.name}/db.db"))
            it.write("x".toByteArray())
        }
        restoreRow(activity, 0, "Restore Error!")
        assertTrue(dialog().contentView!!.text.contains("security attack"))
        assertFalse(sibling.exists())

        // After three refused restores the highlight is untouched and no restart was started.
        assertEquals(listOf("1"), highlighted())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun reportsARestoreWhoseCopyFails() {
        ZipOutputStream(File(BackupActivity.BACKUP_PATH, "a.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("bibles_db"))
            it.write("x".toByteArray())
        }
        val activity = start()
        // bibles_db cannot be overwritten: a folder holding a file stands in its place.
        val target = app.getDatabasePath("bibles_db").apply { delete() }
        File(target, "kept").apply { parentFile!!.mkdirs(); writeText("x") }

        restoreRow(activity, 0, "Restore Error!")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun chooserWithoutATitleHidesItsBar() {
        // No title is set, so the chooser's action bar must stay hidden.
        val config = FileChooserConfig()
        config.mode = FileChooserConfig.Mode.Open
        config.initialDirectory = BackupActivity.BACKUP_PATH.absolutePath
        val chooser = Robolectric.buildActivity(FileChooserActivity::class.java,
            FileChooserActivity.createIntent(app, config)).setup().get()
        assertFalse(chooser.supportActionBar!!.isShowing)
    }
}
