/*
 * Wraps a Context so that SQLite helpers opened through it always use the app's Strong's database
 * file, whatever name they ask for.
 */
package com.raltetra.bible

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File

// Hack for sqlite
class DatabaseContext(context: Context) : ContextWrapper(context) {
	/**
	 * The requested name is ignored.
	 */
	override fun getDatabasePath(dbfile: String?): File {
		return App.instance.strongsDbFile
	}
	
	override fun openOrCreateDatabase(
		name: String?, mode: Int,
		factory: SQLiteDatabase.CursorFactory?,
		errorHandler: DatabaseErrorHandler?
	): SQLiteDatabase {
		// The mode is ignored, and because the flags carry no CREATE_IF_NECESSARY the file must
		// already exist or the open fails.
		return SQLiteDatabase
			.openDatabase(getDatabasePath(name).path, factory, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING, errorHandler)
	}
	
	override fun openOrCreateDatabase(
		name: String?, mode: Int,
		factory: SQLiteDatabase.CursorFactory?
	): SQLiteDatabase {
		return SQLiteDatabase.openDatabase(
			getDatabasePath(name).path, factory,
			SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
		)
	}
}
