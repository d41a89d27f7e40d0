/*
 * Robolectric tests check the app's reading model against the bundled kjv test Bible: start-up
 * loading with position restore and bookmark migration, chapter text with headings, footnotes and
 * inline cross-reference marks, chapter navigation, stored highlights and notes, lookups by ari
 * and cross-reference, and the lists of installed and listed versions. Every test works through
 * the shared App.instance, its position navigator, its database and its strongs database. at()
 * builds a separate navigator on kjv, and position() reads the shared one as a (part, book,
 * chapter) triple.
 */
package com.raltetra.bible

import android.database.sqlite.SQLiteDatabase
import android.widget.Button
import com.raltetra.bible.dev.DeveloperTools
import com.raltetra.bible.model.BibleSource
import com.raltetra.bible.util.BibleListBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import et.tigrinya.tigrigna.bible.R
import yuku.alkitab.util.Ari
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app get() = App.instance
    /**
     * The !! fails the test if start-up did not load kjv.
     */
    private val kjv get() = app.findBible("kjv")!!

    /**
     * A new navigator, so loading a chapter through it leaves app.position alone.
     */
    private fun at(part: Int, book: Int, chapter: Int) = BibleNavigator(kjv, part, book, chapter)

    private fun position() = app.position.run { Triple(partIndex, bookIndex, chapter) }

    @Test
    fun startUpLoadsBiblesRestoresPositionAndMigratesBookmarks() {
        assertEquals("King James Version", kjv.name)
        assertEquals(listOf("Genesis", "Exodus"), kjv.parts[0].books.map { it.name })
        assertEquals("Amber", App.skin.name)
        assertTrue(app.strongsDbFile.exists())

        app.position.setPosition(1, 0, 2)
        app.savePosition()
        // Writes a legacy BookMarkDB holding one bookmark for Genesis 1 verse 3 with the note
        // "light", for the restart below to migrate.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("BookMarkDB"), null).apply {
            execSQL("CREATE TABLE bookmarks (Language INTEGER, Verse TEXT, Chapter INTEGER, BookPosition INTEGER, BiblePart INTEGER, BookName TEXT, Notes TEXT)")
            execSQL("INSERT INTO bookmarks VALUES (1, '3 And God said, Let there be light', 1, 0, 0, 'Genesis', 'light')")
            close()
        }
        // A new start of the app.
        App::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(app, false)
        app.initialize()

        assertEquals(Triple(1, 0, 2), position())
        // Migration deletes the old database and moves the note onto the verse, highlighting it as
        // well.
        assertFalse(app.getDatabasePath("BookMarkDB").exists())
        val verse3 = loadVerses(kjv, at(0, 0, 1)).first { it.verseNum == "3" }
        assertEquals("light", verse3.note)
        assertTrue(verse3.isHighLighted)
    }

    @Test
    fun loadsAChapterWithHeadingFootnoteAndParagraphMarker() {
        val verses = loadVerses(kjv, at(0, 0, 1))
        // Genesis 1 yields 32 items: a heading with an empty verse number at index 0, then verse n
        // at index n.
        assertEquals(32, verses.size)
        assertEquals("", verses[0].verseNum)
        assertEquals("1", verses[1].verseNum)
        assertEquals(Ari.encode(0, 1, 1), verses[1].ari)
        assertEquals("1,Or, waste and empty", verses[2].footnote)
        assertTrue(verses[2].verse.endsWith("waters."))

        val matthew = loadVerses(kjv, at(1, 0, 1))
        // Matthew 1 has no leading heading, so verse 18 sits at index 17; its ari uses book 39
        // while partIndex stays 1.
        assertEquals("18", matthew[17].verseNum)
        assertEquals(Ari.encode(39, 1, 18), matthew[17].ari)
        assertEquals(1, matthew[17].partIndex)
    }

    @Test
    fun marksVersesWithCrossReferencesWhenInlineNotesAreOn() {
        // App.inlineNoteOn is global state; with it on, verse 1 gets a marker appended and verse 3
        // gets none.
        App.inlineNoteOn = true
        val verses = loadVerses(kjv, at(0, 0, 1))
        assertTrue(verses[1].verse.endsWith("@<x0@>@/"))
        assertFalse(verses[3].verse.contains("@<"))
    }

    @Test
    fun movesChapterByChapterAcrossBooksAndTestaments() {
        val nav = app.position
        nav.setPosition(0, 0, 3)
        // The test data makes Genesis 3 chapters long and Exodus 2, so next moves on to the next
        // book and then into the New Testament.
        nav.nextChapter()
        assertEquals(Triple(0, 1, 1), position())
        nav.setPosition(0, 1, 2)
        nav.nextChapter()
        assertEquals(Triple(1, 0, 1), position())
        nav.previousChapter()
        assertEquals(Triple(0, 1, 2), position())
        nav.setPosition(1, 1, 1)
        nav.nextChapter()
        // From the last chapter of the last book, next wraps to Genesis 1 and previous wraps back.
        assertEquals(Triple(0, 0, 1), position())
        nav.previousChapter()
        assertEquals(Triple(1, 1, 1), position())

        nav.goToPart(1)
        assertEquals(Triple(1, 0, 1), position())
        // Out-of-range values are clamped to the last part, book and chapter.
        nav.setPosition(5, 9, 99)
        assertEquals(Triple(1, 1, 1), position())
        assertEquals("bibles/kjv/nt/Mark/Mark1.txt", nav.getReferenceText())
    }

    @Test
    fun savesHighlightsAndNoteAndReadsThemBack() {
        val verse = loadVerses(kjv, at(0, 0, 2))[3]
        verse.note = "rest"
        verse.highlights.add(Highlight(0, 5, -256))
        // Saved twice for one verse; the count check below shows the second save updates the row
        // rather than adding one.
        app.database.use { updateOrInsert("highlights", null, verse) }
        verse.highlightColor = -65536
        app.database.use { updateOrInsert("highlights", null, verse) }

        val again = loadVerses(kjv, at(0, 0, 2))[3]
        assertEquals("rest", again.note)
        assertEquals(-65536, again.highlightColor)
        assertEquals(listOf(Highlight(0, 5, -256)), again.highlights)
        assertEquals(1, app.database.use { getVerseFromDB(again, 0)!!.use { it.count } })
    }

    @Test
    fun aStoreBibleIsOpenedAgainWhenAssignedAgain() {
        // A Bible whose source path names a .yes file; each assignment to a navigator opens a new
        // bookStore, and switching away sets it to null.
        val store = Bible("y", "yescom", ArrayList(), BibleMetadata("y", "Y", 1, "", "yescom", "", "", ""), false)
            .apply { source = BibleSource().apply { path = "y.yes" } }
        val nav = BibleNavigator(kjv, 0, 0, 1)
        nav.bible = store
        val opened = store.bookStore!!
        nav.bible = store
        assertNotSame(opened, store.bookStore)
        nav.bible = kjv
        assertNull(store.bookStore)
        nav.bible = store
        assertNotNull(store.bookStore)
    }

    @Test
    fun highlightsWithTheSameStartSortByTheirEnd() {
        // Highlights that start together compare by their end.
        assertEquals(-1, Highlight(0, 5).compareTo(Highlight(0, 8)))
        assertEquals(1, Highlight(0, 8).compareTo(Highlight(0, 5)))
        val highlights = arrayListOf(Highlight(4, 9), Highlight(0, 8), Highlight(0, 5))
        highlights.sort()
        assertEquals(listOf(Highlight(0, 5), Highlight(0, 8), Highlight(4, 9)), highlights)
    }

    @Test
    fun looksUpVersesByAriAndCrossReferences() {
        assertEquals("3", getVerseByAri(Ari.encode(0, 1, 3), kjv, at(0, 0, 1), true)!!.verseNum)
        // The range includes both ends, verses 2 through 4 of Genesis 2.
        assertEquals(listOf("2", "3", "4"), getVerseRange(Ari.encode(0, 2, 2), Ari.encode(0, 2, 4), kjv, at(0, 0, 2), true).map { it.verseNum })

        // Book 40 resolves to Mark, part 1 book 1; loading it sets app.readingPosition but leaves
        // app.position at Genesis 1.
        val verse = loadVerse(kjv, Ari.encode(40, 1, 4))!!
        assertEquals("Mark", verse.bookName)
        assertTrue(verse.verse.startsWith("4 John did baptize"))
        assertEquals(Triple(1, 1, 1), app.readingPosition!!.let { Triple(it.partIndex, it.bookIndex, it.chapter) })
        assertEquals(Triple(0, 0, 1), position())

        // Genesis 1:27 has two targets, Genesis 2:7 and 2:21, read from the to_start column.
        val targets = app.strongsDB.use { getXrefForAri(Ari.encode(0, 1, 27))!!.use { c -> List(c.count) { c.moveToNext(); c.getInt(c.getColumnIndexOrThrow("to_start")) } } }
        assertEquals(listOf(Ari.encode(0, 2, 7), Ari.encode(0, 2, 21)), targets)
        assertEquals(1, app.strongsDB.use { getXrefCount(Ari.encode(0, 1, 1)) })
        assertEquals(0, app.strongsDB.use { getXrefCount(Ari.encode(0, 1, 3)) })
    }

    @Test
    fun listsInstalledLoadedAndPresetVersions() {
        app.database.use {
            execSQL("INSERT INTO sources (id, name, region, code, sort_order, chosen, active) VALUES ('b', 'B', 'world', 'web', 2, 1, 1)")
            execSQL("INSERT INTO sources (id, name, region, code, sort_order, chosen, active) VALUES ('a', 'A', 'world', 'x', 1, 1, 1)")
            execSQL("INSERT INTO sources (id, name, region, code, sort_order, chosen, active) VALUES ('c', 'C', 'world', 'y', 0, 0, 1)")
        }
        // kjv and kjvs come first, then the inserted sources c, b, a, whether or not the argument
        // is true.
        assertEquals(listOf("kjv", "kjvs", "c", "b", "a"), BibleListBuilder.loadBibles(true).map { it.id })
        assertEquals(listOf("kjv", "kjvs", "c", "b", "a"), BibleListBuilder.loadBibles(false).map { it.id })
        app.preferences.edit().putBoolean(App.showUnavailableKey, true).apply()
        // Turning on the unavailable-versions preference adds asv at the end of the list.
        assertEquals(listOf("kjv", "kjvs", "c", "b", "a", "asv"), BibleListBuilder.loadBibles(false).map { it.id })
        // Only a and b are returned, in that order.
        assertEquals(listOf("a", "b"), BibleListBuilder.loadYesComBibles().map { it.id })
    }

    @Test
    fun developerParagraphDumpRefusesATextBible() {
        val activity = Robolectric.buildActivity(DeveloperTools::class.java).setup().get()
        activity.findViewById<Button>(R.id.dump_paragraph).performClick()
        assertEquals("NOT ZBL Bible...", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.filesDir, "para_ari.txt").exists())
    }
}
