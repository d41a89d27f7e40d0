// View accessors for layout activity_image_creater, in the form Kotlin's synthetic views generated.
package kotlinx.android.synthetic.main.activity_image_creater

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import et.tigrinya.tigrigna.bible.R

/**
 * Looks the view up again on every access; nothing is cached.
 */
val Activity.imageRecycler: RecyclerView get() = findViewById(R.id.imageRecycler)
