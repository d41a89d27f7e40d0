// View accessors for layout activity_plan_completed, in the form Kotlin's synthetic views generated.
package kotlinx.android.synthetic.main.activity_plan_completed

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import et.tigrinya.tigrigna.bible.R

/**
 * Each access calls findViewById again, so keep the view when using it often.
 */
val Activity.close_btn: Button get() = findViewById(R.id.close_btn)
val Activity.plan_name_tv: TextView get() = findViewById(R.id.plan_name_tv)
val Activity.plan_duration: TextView get() = findViewById(R.id.plan_duration)
