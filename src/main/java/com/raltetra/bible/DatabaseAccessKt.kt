/*
 * Context shortcuts that return the shared plan and Strong's database singletons through the
 * application context.
 */
package com.raltetra.bible

import android.content.Context
import com.raltetra.bible.alert.PlanDatabase

val Context.database get() = PlanDatabase.getInstance(applicationContext)

val Context.strongsDB get() = StrongsDatabase.getInstance(applicationContext)
