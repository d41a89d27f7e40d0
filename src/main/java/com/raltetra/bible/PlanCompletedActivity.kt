/*
 * Shows the name and duration of a finished plan, taken from string extras on the launching
 * intent, with a button that closes the screen. onCreate and onNewIntent both go through
 * bindIntent, so a reused instance shows the values from the newest intent.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import et.tigrinya.tigrigna.bible.R
import kotlinx.android.synthetic.main.activity_plan_completed.*

class PlanCompletedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_completed)

        close_btn.setOnClickListener {
            finish()
        }

        bindIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        bindIntent(intent)
    }

    private fun bindIntent(intent: Intent?) {

        // A null intent leaves the views as they are, and a missing extra gives null text.
        intent?.let {
            val planName = it.getStringExtra(extraPlanName)
            val planDuration = it.getStringExtra(extraPlanDuration)
            plan_name_tv.text = planName
            plan_duration.text = planDuration
        }
    }

    companion object {
        val extraPlanName = "extra.plan.name"
        val extraPlanDuration = "extra.plan.duration"
    }

}
