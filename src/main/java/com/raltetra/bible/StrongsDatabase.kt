/*
 * Opens an existing reference database for reading through SQLiteOpenHelper, whose create and
 * upgrade hooks do nothing. Callers go through the singleton and use(), which pairs acquire with
 * release in finally, so the count stays balanced when opening fails or the block throws. The
 * first holder opens the database, nested holders share that handle, and the last release closes
 * it.
 */
package com.raltetra.bible

import android.content.Context
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class StrongsDatabase(ctx: Context) :
    SQLiteOpenHelper(DatabaseContext(ctx), App.referenceDbName, null, 1) {
    private var database: SQLiteDatabase? = null
    private var databaseFile: File? = null
    private val openCount = AtomicInteger()

    @Synchronized
    private fun release() {
        val currentCount = openCount.decrementAndGet()
        if (currentCount == 0) {
            database?.close()
        }
    }

    @Synchronized
    private fun acquire(): SQLiteDatabase? {
        // Example: two nested use calls count 1, which opens the database, then 2, which reuses
        // it; the releases bring the count to 1 and then 0, which closes it.
        val currentCount = openCount.incrementAndGet()
        // On current Android the helper creates a missing file instead of failing, so a missing
        // reference database is checked here.
        if (!App.instance.strongsDbFile.exists()) {
            // The count still rose, and the release in use balances it.
            database = null
        } else if (currentCount == 1) {
            try {
                database = this.readableDatabase
            } catch (e: SQLiteCantOpenDatabaseException) {
                e.printStackTrace()
                database = null
            }
        }

        return database
    }

    override fun getDatabaseName(): String {
        return databaseFile?.name ?: ""
    }

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, i: Int, i1: Int) {

    }

    companion object {
        private var instance: StrongsDatabase? = null

        @Synchronized
        fun getInstance(ctx: Context): StrongsDatabase {
            if (instance == null) {
                instance = StrongsDatabase(ctx.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Runs [f] on the shared, reference-counted readable database; returns null if it cannot be opened.
     */
    fun <T> use(f: SQLiteDatabase.(SQLiteDatabase) -> T): T? {
        try {
            val db = acquire()
            return if (db != null) db.f(db) else null
        } finally {
            release()
        }
    }
}
