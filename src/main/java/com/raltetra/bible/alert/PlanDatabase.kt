package com.raltetra.bible.alert

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.raltetra.bible.model.BibleSource

/**
 * The user's database (db.db): highlights and notes, recently read chapters and installed versions.
 */
class PlanDatabase private constructor(private val ctx: Context) : SQLiteOpenHelper(ctx, "db.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, verseNum TEXT, verse TEXT, " +
                "chapter INTEGER, bookIndex INTEGER, partIndex INTEGER, bible_name TEXT, col2 TEXT, " +
                "highlight INTEGER, note TEXT, title TEXT, time TEXT, col3 TEXT)")
        db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, book_name TEXT, bible_name TEXT, " +
                "verse_index INTEGER, part_index INTEGER, chapter INTEGER, book_index INTEGER)")
        db.execSQL("CREATE TABLE sources (id TEXT PRIMARY KEY, name TEXT, description TEXT, region TEXT, " +
                "code TEXT, path TEXT, sort_order INTEGER, chosen INTEGER, active INTEGER, preset_name TEXT, modify_time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Runs [f] on the writable database, which stays open. */
    fun <T> use(f: SQLiteDatabase.(SQLiteDatabase) -> T): T? {
        val db = writableDatabase
        return db.f(db)
    }

    /** Runs [f] on the writable database in one transaction, committed when [f] returns. */
    fun transaction(f: SQLiteDatabase.() -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.f()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Each write outside [transaction] is committed as it is made, so nothing is left pending. */
    fun commit() {
    }

    fun getSources(): MutableList<BibleSource> = querySources(null, null)

    fun findVersion(presetName: String): BibleSource? = querySources("preset_name = ?", arrayOf(presetName)).firstOrNull()

    /** Adds an installed version, replacing the row of the same id. */
    fun addSource(s: BibleSource) {
        writableDatabase.insertWithOnConflict("sources", null, ContentValues().apply {
            put("id", s.id); put("name", s.name); put("description", s.description); put("region", s.region)
            put("code", s.code); put("path", s.path); put("sort_order", s.order); put("chosen", s.chosen)
            put("active", s.active); put("preset_name", s.presetName); put("modify_time", s.modifyTime)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteSource(id: String) {
        writableDatabase.delete("sources", "id = ?", arrayOf(id))
    }

    private fun querySources(selection: String?, args: Array<String>?): MutableList<BibleSource> {
        val list = ArrayList<BibleSource>()
        readableDatabase.query("sources", null, selection, args, null, null, null).use { c ->
            while (c.moveToNext()) {
                list.add(BibleSource().apply {
                    id = c.getString(c.getColumnIndexOrThrow("id"))
                    name = c.getString(c.getColumnIndexOrThrow("name"))
                    description = c.getString(c.getColumnIndexOrThrow("description"))
                    region = c.getString(c.getColumnIndexOrThrow("region"))
                    code = c.getString(c.getColumnIndexOrThrow("code"))
                    path = c.getString(c.getColumnIndexOrThrow("path"))
                    order = c.getInt(c.getColumnIndexOrThrow("sort_order"))
                    chosen = c.getInt(c.getColumnIndexOrThrow("chosen")) != 0
                    active = c.getInt(c.getColumnIndexOrThrow("active")) != 0
                    presetName = c.getString(c.getColumnIndexOrThrow("preset_name"))
                    modifyTime = c.getInt(c.getColumnIndexOrThrow("modify_time"))
                })
            }
        }
        return list
    }

    companion object {
        private var instance: PlanDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(ctx: Context): PlanDatabase {
            if (instance?.ctx !== ctx.applicationContext) {
                instance = PlanDatabase(ctx.applicationContext)
            }
            return instance!!
        }
    }
}
