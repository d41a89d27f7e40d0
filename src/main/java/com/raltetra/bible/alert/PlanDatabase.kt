/*
 * Owns the app's single SQLite file through one shared helper from getInstance; onCreate builds
 * six tables and seeds the plans table from the shipped plan file. Installed versions move in and
 * out of sources through addSource, deleteSource and querySources. A plan's row holds its schedule
 * (start_time, reminder_time, next_date), while its progress lives in plan_progress and
 * plan_completed under a progress key string, not the row id. After seeding, plan rows are changed
 * only through updatePlan, one column at a time.
 */
package com.raltetra.bible.alert

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.raltetra.bible.model.BibleSource
import com.raltetra.bible.model.ReadingPlan

/**
 * The user's database (db.db): highlights and notes, recently read chapters, installed versions and
 * reading plans.
 */
class PlanDatabase private constructor(private val ctx: Context) : SQLiteOpenHelper(ctx, "db.db", null, 1) {

    /**
     * Runs once, when db.db does not exist yet. SQLiteOpenHelper runs it inside a transaction, so
     * an exception from reading the plan file propagates to the caller and leaves no tables
     * behind.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, verseNum TEXT, verse TEXT, " +
                "chapter INTEGER, bookIndex INTEGER, partIndex INTEGER, bible_name TEXT, col2 TEXT, " +
                "highlight INTEGER, note TEXT, title TEXT, time TEXT, col3 TEXT)")
        db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, book_name TEXT, bible_name TEXT, " +
                "verse_index INTEGER, part_index INTEGER, chapter INTEGER, book_index INTEGER)")
        db.execSQL("CREATE TABLE sources (id TEXT PRIMARY KEY, name TEXT, description TEXT, region TEXT, " +
                "code TEXT, path TEXT, sort_order INTEGER, chosen INTEGER, active INTEGER, preset_name TEXT, modify_time INTEGER)")
        // plan_key is UNIQUE, so a second plan with a key already present is not seeded and its
        // insert returns -1. The defaults -1, 0 and -1 match PlanItem's field defaults.
        db.execSQL("CREATE TABLE plans (id INTEGER PRIMARY KEY AUTOINCREMENT, plan_key TEXT UNIQUE NOT NULL, name TEXT, " +
                "description TEXT, days INTEGER, start_time INTEGER DEFAULT -1, reminder_time INTEGER DEFAULT 0, " +
                "next_date INTEGER DEFAULT -1)")
        // The pair constraint lets setReadingRead mark the same reading twice without adding a
        // second row.
        db.execSQL("CREATE TABLE plan_progress (progress_key TEXT NOT NULL, reading INTEGER NOT NULL, " +
                "UNIQUE(progress_key, reading))")
        // Has no key constraint, so each finish adds its own row.
        db.execSQL("CREATE TABLE plan_completed (progress_key TEXT NOT NULL, completed_time INTEGER)")
        val file = ReadingPlan.readPlanFile(ctx)
        for (i in 0 until file.length()) {
            val plan = file.getJSONObject(i)
            db.insert("plans", null, ContentValues().apply {
                put("plan_key", plan.getString("key"))
                put("name", plan.getString("title"))
                put("description", plan.getString("description"))
                // Only the count of day arrays is stored, and the readings stay in the file; a
                // plan with 365 day arrays gets days = 365.
                put("days", plan.getJSONArray("days").length())
            })
        }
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
            // Reached only when f returns normally. If f throws, endTransaction rolls back every
            // write made in f and the exception propagates.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Each write outside [transaction] is committed as it is made, so nothing is left pending. */
    fun commit() {
    }

    fun getSources(): MutableList<BibleSource> = querySources(null, null)

    /**
     * The first row whose preset_name matches, or null when no row does.
     */
    fun findVersion(presetName: String): BibleSource? = querySources("preset_name = ?", arrayOf(presetName)).firstOrNull()

    /** Adds an installed version, replacing the row of the same id. */
    fun addSource(s: BibleSource) {
        // id is the primary key, so adding a version whose id is already stored replaces that
        // whole row instead of failing.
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
                    // chosen and active were put in as booleans, which SQLite stores as 1 and 0;
                    // any nonzero value reads back as true.
                    chosen = c.getInt(c.getColumnIndexOrThrow("chosen")) != 0
                    active = c.getInt(c.getColumnIndexOrThrow("active")) != 0
                    presetName = c.getString(c.getColumnIndexOrThrow("preset_name"))
                    modifyTime = c.getInt(c.getColumnIndexOrThrow("modify_time"))
                })
            }
        }
        return list
    }

    /** The shipped reading plans with their state, in the plan file's order. */
    val plans: ArrayList<ReadingPlan.PlanItem> get() = queryPlans(null, null)

    /**
     * The id goes in as a string selection argument; the result is null when no row has that id.
     */
    fun findPlanItem(id: Int): ReadingPlan.PlanItem? = queryPlans("id = ?", arrayOf(id.toString())).firstOrNull()

    private fun queryPlans(selection: String?, args: Array<String>?): ArrayList<ReadingPlan.PlanItem> {
        val list = ArrayList<ReadingPlan.PlanItem>()
        // Ordering by the autoincrement id gives insertion order, which onCreate took from the
        // plan file.
        readableDatabase.query("plans", null, selection, args, null, null, "id").use { c ->
            while (c.moveToNext()) {
                list.add(ReadingPlan.PlanItem().apply {
                    id = c.getInt(c.getColumnIndexOrThrow("id"))
                    planKey = c.getString(c.getColumnIndexOrThrow("plan_key"))
                    name = c.getString(c.getColumnIndexOrThrow("name"))
                    description = c.getString(c.getColumnIndexOrThrow("description"))
                    days = c.getInt(c.getColumnIndexOrThrow("days"))
                    startTime = c.getLong(c.getColumnIndexOrThrow("start_time"))
                    reminderTime = c.getLong(c.getColumnIndexOrThrow("reminder_time"))
                    nextDate = c.getLong(c.getColumnIndexOrThrow("next_date"))
                })
            }
        }
        return list
    }

    fun setReminderTime(item: ReadingPlan.PlanItem, time: Long) = updatePlan(item.id, "reminder_time", time)

    fun setNextDate(id: Int, nextDate: Long) = updatePlan(id, "next_date", nextDate)

    fun setPlanStartTime(id: Int, time: Long) = updatePlan(id, "start_time", time)

    /**
     * Writes one column of the row with that id; an unknown id matches no row and changes nothing.
     */
    private fun updatePlan(id: Int, column: String, value: Long) {
        writableDatabase.update("plans", ContentValues().apply { put(column, value) }, "id = ?", arrayOf(id.toString()))
    }

    /** Forgets which readings of a plan were read. */
    fun resetProgress(progressKey: String) {
        writableDatabase.delete("plan_progress", "progress_key = ?", arrayOf(progressKey))
    }

    /** Records that a plan was finished, with the time. */
    fun markCompleted(progressKey: String) {
        // Adds a row on every call, so a plan finished three times has three rows.
        writableDatabase.insert("plan_completed", null, ContentValues().apply {
            put("progress_key", progressKey)
            put("completed_time", System.currentTimeMillis())
        })
    }

    /** The indexes, day after day over all readings, of a plan's read readings. */
    fun getReadReadings(progressKey: String): MutableSet<Int> {
        val read = HashSet<Int>()
        readableDatabase.query("plan_progress", arrayOf("reading"), "progress_key = ?", arrayOf(progressKey),
                null, null, null).use { c -> while (c.moveToNext()) read.add(c.getInt(0)) }
        return read
    }

    fun setReadingRead(progressKey: String, reading: Int, read: Boolean) {
        if (read) {
            // CONFLICT_IGNORE together with the UNIQUE pair keeps a repeated mark to a single row.
            writableDatabase.insertWithOnConflict("plan_progress", null, ContentValues().apply {
                put("progress_key", progressKey)
                put("reading", reading)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            // reading is bound as text, but the INTEGER affinity of the column makes it compare as
            // a number, so "4" still matches 4.
            writableDatabase.delete("plan_progress", "progress_key = ? AND reading = ?", arrayOf(progressKey, reading.toString()))
        }
    }

    companion object {
        private var instance: PlanDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(ctx: Context): PlanDatabase {
            // Compares by identity with the application context, which normally never changes, so
            // a single helper is kept for the process. Only the application context is stored, so
            // no activity is held.
            if (instance?.ctx !== ctx.applicationContext) {
                instance = PlanDatabase(ctx.applicationContext)
            }
            return instance!!
        }
    }
}
