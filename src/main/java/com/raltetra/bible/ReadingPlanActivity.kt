package com.raltetra.bible

import android.os.Bundle
import et.tigrinya.tigrigna.bible.R

/** The reading plans screen; its PlansFragment shows the plan that EXTRA_PLAN_ID names. */
class ReadingPlanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout supplies all content; this activity keeps no state of its own.
        setContentView(R.layout.activity_reading_plan)
    }

    companion object {
        /** Int extra: the id of the plan whose readings to show. */
        const val EXTRA_PLAN_ID = "extra.plan.id"
    }
}
