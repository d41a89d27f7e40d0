/*
 * A runnable harness in the form of a JUnit test rather than a check. Under Robolectric with
 * native graphics it builds one activity and lets posted work settle. It then prints every visible
 * non-blank text in the window's view tree, depth first, and renders the whole decor view into a
 * PNG under target/.
 */
package com.raltetra.bible

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start's host part (not a test): starts the manifest's launcher activity, or the one named by
 * -Dactivity=..., under Robolectric, prints the texts on screen and writes target/<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The -Dactivity property names the class to start; otherwise the manifest's launcher
        // activity is used, and the !! throws if there is none.
        val name = System.getProperty("activity")
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component!!.className
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        // Lets background loads (the chapter) finish and show.
        repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        // The decor view covers the whole window, so the screenshot includes the system bars'
        // space along with the content.
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/${activity.javaClass.simpleName}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
