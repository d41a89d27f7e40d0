/*
 * Offers a button that scans the currently loaded bible, but only when it is a ZBL bible, for
 * verses whose text has "@^" within its first five characters. It encodes each hit as an ari and
 * writes the list through TextFileWriter. It then reports the count in a toast and logs the array.
 * The xref button gets a listener that does nothing.
 */
package com.raltetra.bible.dev

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.raltetra.bible.App
import com.raltetra.bible.BibleNavigator
import et.tigrinya.tigrigna.bible.R
import java.io.File
import java.util.Arrays
import yuku.alkitab.util.IntArrayList

/** Developer screen that collects the positions of paragraph markers in the bible text and dumps them to a file. */
class DeveloperTools : AppCompatActivity() {
    /**
     * Cleared at the start of each dump, so repeated taps do not accumulate earlier results.
     */
    private val paraAris = IntArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer_tools)
        val dumpParagraphButton = findViewById<View>(R.id.dump_paragraph)
        val dumpXrefButton = findViewById<View>(R.id.dump_xref)
        val applyParagraphButton = findViewById<View>(R.id.apply_paragraph)
        dumpParagraphButton.setOnClickListener { dumpParagraphs() }
        dumpXrefButton.setOnClickListener(EmptyClickListener)
    }

    private fun dumpParagraphs() {
        paraAris.clear()
        if (App.instance.position.bible == null || !App.instance.position.bible!!.isZbl()) {
            Toast.makeText(this, "NOT ZBL Bible...", Toast.LENGTH_SHORT).show()
            return
        }

        val navigator = BibleNavigator.copyOf(App.instance.position)
        navigator.setPosition(0, 0, 1)
        val loadedBible = navigator.bible
        val store = loadedBible!!.bookStore

        // Book indexes 0 to 65 cover 66 books.
        for (bookIndex in 0..65) {

            val bookInfo = loadedBible.parts[0].books[0]
            // The +1 pairs with until, so a chapterCount of 50 walks chapters 1 to 50.
            val chapter_count = bookInfo.chapterCount + 1

            for (chapter in 1 until chapter_count) {
                // A chapter with no verses object is skipped, and a verseCount of 0 makes limit
                // -1, which also skips it.
                val verseTexts = store!!.getVerses(store.books[bookIndex], chapter) ?: continue
                val limit = verseTexts.verseCount - 1
                if (limit < 0) continue

                for (i in 0..limit) {
                    val verseText = verseTexts.getVerse(i)
                    // A paragraph marker near the start of the verse text
                    if (verseText != null && verseText.indexOf("@^") > -1 && verseText.indexOf("@^") < 5) {
                        // i is zero-based, so the ari gets i + 1 as its verse number.
                        paraAris.add(yuku.alkitab.util.Ari.encode(bookIndex, chapter, i + 1))
                    }

                }
            }


        }


        // TextFileWriter opens a FileOutputStream without append, so each dump replaces the
        // previous file.
        val path = File(this.filesDir, "para_ari.txt")

        TextFileWriter.writeToFile(paraAris.toString(), path)

        Toast.makeText(this, "Paragraphes found : " + paraAris.size(), Toast.LENGTH_SHORT).show()
        Log.d("DevTools", "paraAris: \n" + Arrays.toString(paraAris.toArray()))
    }

    /**
     * A shared stateless listener whose click has no effect.
     */
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}
