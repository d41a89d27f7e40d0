/*
 * Backs up and restores the app's data as zip archives. performBackup stages two database files
 * and two title folders in tempDir, zips them into a timestamped file under BACKUP_PATH and
 * refreshes the list. restoreFrom unzips a chosen archive into tempDir, copies the same items back
 * to their places and then asks for an app restart. Both do their file work on BackgroundExecutor
 * and come back to the UI through MainThread.post, with a progress dialog shown meanwhile. Every
 * restore passes through confirmRestore, whether the archive came from the list or from the file
 * chooser, and the staging names must match in both directions.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.MainThread
import com.raltetra.bible.util.BibleListBuilder
import com.raltetra.bible.util.S
import com.raltetra.bible.util.ZipUtils
import et.tigrinya.tigrigna.bible.R
import java.io.File
import java.util.Date

class BackupActivity : BaseActivity() {

    /**
     * Assigned in onCreate and reloaded after each backup by the showResult step of performBackup.
     */
    private var adapter: BackupAdapter? = null

    /**
     * Passed to startActivityForResult in chooseBackupFile and matched in onActivityResult to
     * recognise the file chooser's answer.
     */
    private val requestCode = 273

    /**
     * The name is the app name plus a timestamp to the second, on the 24-hour clock, so backups
     * made in different seconds get different files.
     */
    private fun newBackupFile() : File {

        val timefile = DateFormat.format("yyyy.MM.dd_HH:mm:ss", Date())

        return File ( BACKUP_PATH, "${App.instance.getString(R.string.app_name)}_$timefile.zip")


    }

    /**
     * The dialog is built on the calling thread before the copying moves to BackgroundExecutor,
     * and it is closed only from showResult, which the finally block posts back to the main
     * thread.
     */
    private fun performBackup () {

        if (!BACKUP_PATH.exists())
            BACKUP_PATH.mkdirs()

        // The staging folder is wiped and recreated so files left from an earlier run cannot end
        // up in the new archive.
        if (tempDir.exists())
            tempDir.deleteRecursively()

        if (!tempDir.exists())
            tempDir.mkdirs()

        // These subfolder names are the ones restoreFrom looks for after unzipping, so the two
        // methods must keep them in step.
        val internal = File (tempDir, "internal_titles")
        val external = File (tempDir, "external_titles")


        if (!internal.exists())
            internal.mkdirs()

        if (!external.exists())
            external.mkdirs()


        val builder = MaterialDialog.Builder( this )
        builder.title("Backup in process")
        builder.content("Please Wait...")
        // true makes the dialog an indeterminate spinner, since no progress is reported during the
        // copy.
        builder.progress(true, 100)
        val dialog = builder.build()
        dialog.show()

        // Runs on the main thread once the background work ends; the dialog closes two seconds
        // later, while the list is reloaded at once, newest file first.
        val showResult = Runnable {

            findViewById<Button>(R.id.backup_button).postDelayed({
                dialog.dismiss()
            }, 2000 )

            adapter?.setBackups( ( BACKUP_PATH.listFiles().sortedWith(BackupFilesByDateComparator()).toMutableList() ))

        }

        BackgroundExecutor.execute(Runnable
        {

            try {

                database.close()
                BibleListBuilder.loadYesComBibles()

                // Both database files are staged under their own names, which restoreFrom expects
                // at the archive root; overwrite is true so an existing target does not make
                // copyTo throw.
                var fileName = "db.db"
                this.getDatabasePath(fileName).copyTo(File(tempDir, fileName), true)

                fileName = "bibles_db"
                this.getDatabasePath(fileName).copyTo(File(tempDir, fileName), true)

                val internalTitlesDir = File(this.filesDir, "titles")
                val externalTitlesDir =  File ( Environment.getExternalStorageDirectory(), ".titles")

                // Each titles folder is copied only if it exists; a missing one just leaves its
                // staging subfolder empty.
                if (internalTitlesDir.exists())
                    internalTitlesDir.copyRecursively(internal, true)

                if (externalTitlesDir.exists())
                    externalTitlesDir.copyRecursively(external, true)

                //Zip up the backup stuff

                ZipUtils.zipFiles(tempDir, null, newBackupFile())



                // The staging copy is removed once zipped; the archive itself sits in BACKUP_PATH,
                // a separate folder.
                if (tempDir.exists())
                    tempDir.deleteRecursively()

                database.transaction {

                }

                S.getDb().commit()


            } catch (e: Exception) {

                Log.e("Backup", e.message)
                // Ends only the background task; the finally block below still runs, so the dialog
                // is closed and the list reloaded even when the backup failed.
                return@Runnable

            } finally {

                MainThread.post(showResult)

            }


        })

    }

    /**
     * Only the chooser's request code is handled; resultCode is not checked, and a null result
     * from FileChooserActivity.getResult returns before super is called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == this.requestCode ) {

            val result = FileChooserActivity.getResult(data)

            result ?: return

            val backupFile = File (result.filePath)

            confirmRestore(backupFile)

        }

        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_backup)


        // A backup starts only after the user accepts this confirmation dialog.
        this.findViewById<Button>(R.id.backup_button).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                val builder = MaterialDialog.Builder(this@BackupActivity )
                builder.title("Backup Confirm")
                builder.content("Do you want to backup your bible data? The backup includes highlights, notes, titles...etc\n Continue?")
                builder.negativeText("Cancel")
                builder.positiveText("Yes")
                builder.onPositive(object : MaterialDialog.SingleButtonCallback {

                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        dialog.dismiss()
                        performBackup()
                    }

                })
                builder.show()

            }

        })


        findViewById<Button>(R.id.restor_fromfile  ).setOnClickListener (object : View.OnClickListener{

            override fun onClick(v: View?) {

                chooseBackupFile()

            }

        })

        val recycler = findViewById<RecyclerView>(R.id.backups_recycler)

        recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // With no backup folder the adapter gets null instead of a list; files are ordered newest
        // first, the same order showResult uses after a backup.
        this.adapter = BackupAdapter( this, if ( BACKUP_PATH.exists())
            BACKUP_PATH.listFiles().sortedWith(BackupFileComparator()).toMutableList() else null)

        // The adapter was assigned just above. Null files are ignored; sharing and restoring both
        // start from the tapped file.
        this.adapter!!.listener = object: BackupItemListener {

            override fun onShare(backup: File?) {

                backup ?: return

                shareBackup(backup)

            }

            override fun onRestore(backup: File?) {

                backup ?: return

                confirmRestore(backup)
            }

        }

        recycler.adapter = this.adapter

    }

    /**
     * Shared by the backup list and the file chooser, so every restore passes this warning; only
     * the positive button calls restoreFrom.
     */
    private fun confirmRestore(backupFile: File) {

        val builder = MaterialDialog.Builder( this )
        builder.title("Confirm restore")
        builder.content("Existing notes, highlights and titles will be overwritten. Continue the restore?")
        builder.positiveText("Yes restore")
        builder.negativeText( "Cancel")
        builder.onPositive(object : MaterialDialog.SingleButtonCallback {

            override fun onClick(dialog: MaterialDialog, which: DialogAction) {

                restoreFrom( backupFile )

            }

        })

        builder.show()

    }

    /**
     * The file goes out as a FileProvider content URI with read permission granted to the
     * receiving app; the authority must match a provider declared for the app, and getUriForFile
     * throws for a file outside that provider's configured paths.
     */
    private fun shareBackup (file : File) {

        val shareIntent = Intent (Intent.ACTION_SEND)

        shareIntent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val backupFileUri = FileProvider.getUriForFile(this,
            "et.tigrinya.tigrigna.bible.fileprovider", file)

        shareIntent.type = "application/zip"
        shareIntent.putExtra(Intent.EXTRA_STREAM, backupFileUri)

        startActivity(Intent.createChooser(shareIntent, "Send backup"))


    }

    /**
     * Read-only media is accepted because a restore only reads the chosen file. The filter matches
     * names ending in .zip in any letter case, such as a.ZIP, and browsing starts in BACKUP_PATH.
     */
    fun chooseBackupFile() {

        val state = Environment.getExternalStorageState()

        if (state != Environment.MEDIA_MOUNTED && state != Environment.MEDIA_MOUNTED_READ_ONLY) {

            val builder = MaterialDialog.Builder(this)

            builder.content("No SD Card found.")
            builder.positiveText("OK")

            builder.show()


        } else {

            val config = FileChooserConfig()
            config.mode = FileChooserConfig.Mode.Open
            config.initialDirectory = BACKUP_PATH.absolutePath
            config.title = "Choose Bible File"
            config.fileNameFilter = ".*\\.(?i:zip)"

            startActivityForResult(FileChooserActivity.createIntent(App.instance, config), requestCode)
        }
    }



    /**
     * Removes SQLite's rollback journal, write-ahead log and shared-memory files beside a
     * database, so a restored file is not opened together with leftovers of the one it replaces.
     */
    private fun deleteSidecarFiles(dir: File, name: String) {
        File(dir, "$name-journal").delete()
        File(dir, "$name-wal").delete()
        File(dir, "$name-shm").delete()
    }
    /**
     * Unlike performBackup it does not reload the list; success leads to a restart prompt, and any
     * exception, including the unzip refusal, goes to the error dialog.
     */
    private fun restoreFrom(backupFile: File) {

        val builder = MaterialDialog.Builder(this)
        builder.title("Restoring....")
        builder.content("Please Wait...")
        builder.progress(true, 100)
        val dialog = builder.build()
        dialog.show()

        // Any failure dismisses the progress dialog and is shown in an error dialog.
        BackgroundExecutor.execute(Runnable{

            //First delete the old temp directory
            if (tempDir.exists())
                tempDir.deleteRecursively()

            if (!tempDir.exists())
                tempDir.mkdirs()

            val internal = File ( tempDir, "internal_titles")
            val external = File ( tempDir, "external_titles")

            try {

                // A file that cannot be unzipped is refused like a bad one, before anything is
                // replaced.
                if (!ZipUtils.unzip( backupFile, tempDir ))
                    throw SecurityException("Bad backup file.... it could not be unzipped")

                // Looked for under the names performBackup gives them; an archive missing either
                // file leaves that database as it is.
                val backupDbFile = File ( tempDir, "db.db" )
                val backupBibleDbFile = File ( tempDir, "bibles_db")

                //overwrite the database files
                val internalDbFile = this.getDatabasePath("db.db")
                // Both restored files go into the parent folder of the db.db path.
                val dbDir = internalDbFile.parentFile

                if (backupDbFile.exists()) {
                    deleteSidecarFiles(dbDir, "db.db")
                    backupDbFile.copyTo(File(dbDir, "db.db"), true)
                }

                if (backupBibleDbFile.exists()) {
                    deleteSidecarFiles(dbDir, "bibles_db")
                    backupBibleDbFile.copyTo(File(dbDir, "bibles_db"), true)
                }

                //copy the title folders
                if (internal.exists() && internal.isDirectory) {

                    //internal title folder
                    val internalTitlesDir = File ( this.filesDir, "titles")

                    if (!internalTitlesDir.exists())
                        internalTitlesDir.mkdirs()

                    // copyRecursively overwrites files of the same name but deletes nothing, so
                    // titles present only on the device survive the restore.
                    internal.copyRecursively( internalTitlesDir, true   )
                }


                if (external.exists() && external.isDirectory) {

                    //External title folder
                    val externalTitlesDir =  File ( Environment.getExternalStorageDirectory(), ".titles")

                    if (!externalTitlesDir.exists())
                        externalTitlesDir.mkdirs()

                    // Same merge rule as for the internal titles.
                    external.copyRecursively( externalTitlesDir, true )

                }

                // Posted to the main thread because the dialogs are built here; the progress
                // dialog stays one second before the restart prompt replaces it.
                MainThread.post ( Runnable {

                    findViewById<Button>(R.id.backup_button).postDelayed({
                        dialog.dismiss()

                        //Need a restart of the app
                        val msgDialog = MaterialDialog.Builder( this )
                        msgDialog.title("Restore Complete")
                        msgDialog.content("The app must be restarted now to use the newly restored data!")

                        // The prompt cannot be cancelled, so the only way out is the restart
                        // button.
                        msgDialog.cancelable(false)

                        msgDialog.positiveText("Restart App")
                        msgDialog.onPositive( RestartAppListener  )
                        msgDialog.show()

                    }, 1000)
                })



            } catch (e : Exception){

                // Dialogs are shown from the main thread, as on the success path.
                MainThread.post ( Runnable {
                dialog.dismiss()
                val restoreErrorDialog = MaterialDialog.Builder(this )
                restoreErrorDialog.title("Restore Error!")
                // Falls back to fixed text when the exception has no message.
                restoreErrorDialog.content( e.message ?: "Bad backup file.... security exception")
                restoreErrorDialog.cancelable( true )
                restoreErrorDialog.positiveText( "Close" )
                restoreErrorDialog.onPositive( NoOpDialogListener )

                restoreErrorDialog.show()
                })

            }


        })

    }

    companion object {

        /**
         * Both folders sit under the app's external files Downloads directory and are computed
         * once, when the companion is first used; keeping them apart lets tempDir be wiped without
         * touching saved archives.
         */
        val BACKUP_PATH = File(App.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "backup/${App.instance.getString(R.string.app_name)}")
        val tempDir = File(App.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "backup_temp/${App.instance.getString(R.string.app_name)}")
    }

}
