package com.raltetra.bible

import android.content.Context

/**
 * Both accessors go through applicationContext, so they always return the process-wide singletons.
 */
val Context.database get() = VerseDatabase.getInstance(applicationContext)

val Context.strongsDB get() = StrongsDatabase.getInstance(applicationContext)
