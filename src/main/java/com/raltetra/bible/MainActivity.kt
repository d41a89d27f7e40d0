package com.raltetra.bible

import androidx.appcompat.app.AppCompatActivity
import com.raltetra.bible.util.JavaUtils
import java.io.File

class MainActivity : AppCompatActivity() {

    companion object {
        /** Base folder of external bibles that have no folder of their own. */
        val bibleDir: File by lazy { File(App.instance.filesDir, "bibles") }

        /** Makes a store-backed bible readable: builds and parses its book store once. */
        fun openBible(bible: Bible) {
            if (bible.bookStore == null) {
                bible.bookStore = JavaUtils.createBookStore(bible.source!!)
                BibleCacheHolder.parser.parse(bible, bible.bookStore)
            }
        }
    }
}
