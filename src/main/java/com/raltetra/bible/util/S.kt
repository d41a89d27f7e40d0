package com.raltetra.bible.util

import com.raltetra.bible.App
import com.raltetra.bible.alert.PlanDatabase

/**
 * Shared services of the backup screen.
 */
object S {
    /** The user's database, which also holds the installed versions. */
    @JvmStatic
    fun getDb(): PlanDatabase = App.instance.database
}
