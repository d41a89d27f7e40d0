/*
 * Turns a chapter's stored text into Verse objects and finds single verses or verse ranges by an
 * Ari reference. Text-based bibles are read from app assets or an external file, decrypted when
 * needed, and split by parseVerses into one verse per blank-line-separated paragraph. parseVerses
 * then attaches saved highlights, notes and inline-note markers. Database-based bibles are read
 * one verse at a time through a bookStore, which is created on first use and kept on the Bible.
 * The lookup functions reload the whole chapter the navigator points at on every call, so that
 * position must be set first; getVerseAt sets it.
 */
@file:JvmName("VerseLoader")

package com.raltetra.bible

import android.content.Context
import android.graphics.Color
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.raltetra.bible.util.JavaUtils
import yuku.alkitab.model.PericopeBlock
import yuku.alkitab.util.Ari
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Lets text still be selected but shows no menu: onCreateActionMode returns true so the mode
 * starts, and onPrepareActionMode clears every item before it is shown.
 */
fun TextView.disableTextSelectionMenu() {
    customSelectionActionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }
        override fun onDestroyActionMode(mode: ActionMode?) {}
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            menu?.clear()
            return true
        }
    }
}

/**
 * Fills each verse in place from its database row: highlight colour, note and the highlight spans
 * parsed from col3. The cursor is closed whether or not it has a first row, and a null row leaves
 * the verse unchanged.
 */
fun loadHighlightsAndNotes(verses: ArrayList<Verse>, context: Context) {

    App.instance.database.use {
        for (v in verses) {
            val row = getVerseFromDB(v, 1)
            row?.let { query ->
                if (query.moveToFirst()) {
                    v.highlightColor =
                        query.getInt(query.getColumnIndex("highlight"))
                    v.note = query.getString(query.getColumnIndex("note"))
                    JavaUtils.parseHighlights(
                        query.getString(query.getColumnIndex("col3")),
                        v.highlights,
                        true
                    )
                }
                query.close()
            }
        }
    }

    // With inline notes on, each verse is looked up in the Strongs database, and the marker is
    // added only when its cross-reference count is above zero.
    if(App.inlineNoteOn) {
        App.instance.strongsDB.use {
            for (v in verses) {
                val count = getXrefCount(v.ari)
                // marks the verse as having an inline note
                if (count > 0) v.verse = v.verse + "@<x0@>@/"
            }
        }
    }
}

/**
 * A null text yields an empty list, and blank paragraphs are skipped. When the metadata
 * description is not blank, it is added last as an extra verse with an empty number and no ari.
 */
fun parseVerses(txt: String?, nav: BibleNavigator, context: Context, bible: Bible?): ArrayList<Verse> {
    val verses = ArrayList<Verse>()
    var footnote: String

    if (txt != null) {
        val paras = splitParagraphs(txt)
        val bookName = bible?.parts?.get(nav.partIndex)?.books?.get(nav.bookIndex)?.name
        val currTrans = bible?.shortName
        var text: String
        var verse: Verse

        if(bible != null && bible.hasStrongs())
        {

            for (p in paras) {
                if (!p.isBlank()) {
                    text = p
                    if(text.contains("†")){
                        // Only the first two pieces are used, so "a†b†c" gives text "a" and
                        // footnote "b".
                        val pieces = text.split("†")
                        footnote = pieces[1]
                        text = pieces[0]
                    }
                    else footnote = ""

                    val vnum = DpUtils.getVerseNumber(text)

                    // The shown text has Strongs patterns removed, while kjvStrongs keeps the raw
                    // paragraph for later use.
                    verse = Verse(vnum, DpUtils.removeMatches(text, DpUtils.getStrongsPattern(),""), nav.chapter, true, nav.bookIndex, nav.partIndex, bible.shortName, bookName)
                    verse.footnote = footnote
                    verse.kjvStrongs = text
                    verse.iSyesBible = false

                    // A verse number that does not parse as an integer is encoded as verse 0.
                    verse.ari = Ari.encode(
                        nav.bookIndex.toAbsoluteBookIndex(nav.partIndex, bible),
                        nav.chapter,
                        vnum.toIntOrNull() ?: 0
                    )
                    verses.add(verse)
                }
            }
        }
        else {
            for (p in paras) {
                if (!p.isBlank()) {
                    text = p
                    if (text.contains("†") ) {
                        val pieces = text.split("†")
                        footnote = pieces[1]
                        text = pieces[0]
                    } else footnote = ""

                    // A paragraph containing a zero-width space gets an empty verse number, so its
                    // ari uses verse 0.
                    val vnum = if (text.contains('\u200B'))
                        ""
                    else {
                        DpUtils.getVerseNumber(text)
                    }

                    verse = Verse(vnum, text, nav.chapter, true, nav.bookIndex, nav.partIndex, currTrans, bookName)
                    verse.iSyesBible = false
                    verse.footnote = footnote
                    verse.ari =
                        Ari.encode(nav.bookIndex.toAbsoluteBookIndex(nav.partIndex, bible), nav.chapter, vnum.toIntOrNull() ?: 0)
                    verses.add(verse)
                }
            }
        }
        bible?.metadata?.description?.let {
            if (it.isNotBlank()) {
                verse = Verse("", it, nav.chapter, true, nav.bookIndex, nav.partIndex, currTrans, bookName)
                verse.iSyesBible = false
                verses.add(verse)
            }
        }
    }
    loadHighlightsAndNotes(verses, App.instance)
    return verses
}

/**
 * Splits only on exact double newlines, so "a\n\nb\n\n" gives ["a", "b", ""] and an empty input
 * gives [""]. Three newlines in a row leave a leading "\n" on the next piece.
 */
fun splitParagraphs(txt: String): ArrayList<String> {

    val paragraphs = ArrayList<String>()
    var offset = 0
    var nextIndex: Int

    while (true) {
        nextIndex = txt.indexOf("\n\n", offset)
        if(nextIndex == -1)
        {
            paragraphs.add(txt.substring(offset,txt.length))
            break
        }
        paragraphs.add(txt.substring(offset,nextIndex))
        offset = nextIndex+2
    }

    return paragraphs
}

/**
 * If the asset cannot be opened, data stays null, so parseVerses returns an empty list. isExternal
 * must be non-null, or the !! throws.
 */
fun loadVerses(bible: Bible, navigator: BibleNavigator): ArrayList<Verse> {

    var input: InputStream? = null
    var data: String? = null
    var text: String? = null

    if(!bible.metadata.isExternal!!) {
        try {
            input = App.instance.assets.open(navigator.getReferenceText(bible))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        if (input != null) data = TextReader.read(input)

        if (input != null) input.close()
    }
    else{
        val file = File(navigator.getReferenceText(bible))
        data = TextReader.read(file)
    }
    // Decryption is applied to either source, so encrypted external files are handled the same way
    // as assets.
    if (bible.isEncrypted) text = Decryptor.decrypt(data)
    else text = data

    val parsed = parseVerses(text, navigator, App.instance, bible)
    return parsed
}

/**
 * Verses are matched by number: a verseNum equal to it, or containing it starting within its first
 * seven characters. For "3", both "3" and "2-3" match, and find keeps the first match in chapter
 * order.
 */
fun getVerseRange(ari: Int, endAri: Int, bible: Bible, navigator: BibleNavigator, removeSpecialCodes: Boolean): List<Verse> {

    val startVerse = Ari.toVerse(ari)
    val endVerse = Ari.toVerse(endAri)
    val startNum = startVerse.toString()

    val result = ArrayList<Verse>()
    val verses = loadVerses(bible, navigator)
    var index = -1
    val start = verses.find { verse ->
        (verse.verseNum == startNum || verse.verseNum.indexOf(startNum) in (0..6)).also {
            if (it) index = verses.indexOf(verse)
        }
    }
    // Only the verse part of each Ari is used; book and chapter come from the navigator's current
    // position.
    start?.let { start ->
        if (removeSpecialCodes) {
            // Special codes are removed in place on the freshly loaded verse objects, which are
            // not shared with other calls.
            start.verse = JavaUtils.removeSpecialCodes(start.verse, true, null, null)
        }
        result.add(start)
        // With endAri of zero only the start verse is returned, even when a later range would exist.
        if (endAri == 0) return result
        // The loop covers startVerse+1 through endVerse, so an end at or before the start adds
        // nothing. Numbers with no matching verse are skipped, not filled with a gap.
        if (index > -1) {
            for (verseNumber in startVerse + 1..endVerse) {
                val num = verseNumber.toString()
                verses.find { verse ->
                    verse.verseNum == num || verse.verseNum.indexOf(num) in (0..6)
                }?.let { next ->
                    if (removeSpecialCodes) {
                        next.verse = JavaUtils.removeSpecialCodes(next.verse, true, null, null)
                    }
                    result.add(next)
                }
            }
        }
    }
    return result
}

/**
 * Reloads the whole chapter for one verse and returns null when no verseNum matches.
 */
fun getVerseByAri(ari: Int, bible: Bible, navigator: BibleNavigator, removeSpecialCodes: Boolean): Verse? {

    val verseNumber = Ari.toVerse(ari)
    val num = verseNumber.toString()

    val verses = loadVerses(bible, navigator)
    var found = verses.find { verse ->
        verse.verseNum == num || verse.verseNum.indexOf(num) in (0..6)
    }
    if (found != null && removeSpecialCodes) {
        found.verse = JavaUtils.removeSpecialCodes(found.verse, true, null, null)
    }
    return found
}

/**
 * Text-based bibles are searched in the loaded chapter. The other path always strips special
 * codes, because it passes true regardless of removeSpecialCodes.
 */
fun getVerseFromBible(bible: Bible, ari: Int, navigator: BibleNavigator, isYesBible: Boolean,
                      removeSpecialCodes: Boolean): Verse? {

    var found : Verse?  = null
    val verseNumber = Ari.toVerse(ari)
    val num = verseNumber.toString()

    if(!isYesBible) {
        val verses = loadVerses(bible, navigator)
        found = verses.find { verse ->
            verse.verseNum == num ||
            verse.verseNum.indexOf(num) in (0..6)
            }
        if (removeSpecialCodes && found != null) {
            found.verse = JavaUtils.removeSpecialCodes(found.verse, true, null, null)
        }
    }
    else{
        found = loadSingleVerseText(bible,navigator,ari,true)}
    return found
}

/**
 * Returns an empty list unless the bible is database-based. The book index comes from ari, but the
 * book object used for loading comes from the navigator. For example, verses 5 to 7 give three
 * Verse objects numbered "5", "6" and "7".
 */
fun loadVerseTexts(bible: Bible, navigator: BibleNavigator, ari: Int, endAri: Int, removeSpecialCodes: Boolean): List<Verse> {

    var text:String
    val list = ArrayList<Verse>()
    if(!bible.isDatabaseBased) return list

    if(bible.bookStore == null) {
        // source must be non-null here, or the !! throws.
        bible.bookStore = JavaUtils.createBookStore(bible.source!!)
    }
    val book = Ari.toBook(ari)
    val bookIndex = book.toTestamentBookIndex(bible)
    val chapter = Ari.toChapter(ari)
    val startVerse = Ari.toVerse(ari)
    // An endAri of zero means a single verse; otherwise every verse from startVerse to Ari.toVerse(endAri) inclusive is
    // loaded, and missing texts become empty strings.
    val endVerse = if(endAri == 0) startVerse else Ari.toVerse(endAri)
    val yukuBook = navigator.toYukuBook(bible)

    for (verseNumber in startVerse..endVerse) {
        if(bible.bookStore != null) text = bible.bookStore!!.loadVerseText(yukuBook, chapter, verseNumber) ?: ""
        else text = ""
        val verseNum = verseNumber.toString()
        if(removeSpecialCodes) text = JavaUtils.removeSpecialCodes(text, true, null, null)
        val verse = Verse(
            verseNum, text, chapter, false, bookIndex, book.getTestament(bible),
                    bible.shortName, yukuBook?.shortName)
        verse.iSyesBible = true
        list.add(verse)
    }
    return list
}

/**
 * Returns null for bibles that are not database-based; a missing verse text becomes an empty
 * string.
 */
fun loadSingleVerseText(bible: Bible, navigator: BibleNavigator, ari: Int, removeSpecialCodes: Boolean): Verse? {

    var verse: Verse? = null
    if(bible.isDatabaseBased) {
        if (bible.bookStore == null) {
           bible.bookStore = JavaUtils.createBookStore(bible.source!!)
        }
        val book = Ari.toBook(ari)
        val bookIndex = book.toTestamentBookIndex(bible)
        val chapter = Ari.toChapter(ari)
        val verseNumber = Ari.toVerse(ari)
        val yukuBook = navigator.toYukuBook(bible)

        var text: String = bible.bookStore?.loadVerseText(yukuBook, chapter, verseNumber) ?: ""
        val verseNum = verseNumber.toString()

        if(removeSpecialCodes) text = JavaUtils.removeSpecialCodes(text, true, null, null)
        verse = Verse(verseNum, text, chapter, false, bookIndex, book.getTestament(bible), bible.shortName, yukuBook?.shortName)
        verse.iSyesBible = true
    }
    return verse
}

/**
 * Moves the navigator to the ari's part, book and chapter before loading, and the navigator keeps
 * that position afterwards.
 */
fun getVerseAt(ari: Int, navigator: BibleNavigator, fromBookStore: Boolean, removeSpecialCodes: Boolean):Verse? {

    val book = Ari.toBook(ari)
    val partIndex = book.getTestament(navigator.bible)
    val bookIndex = book.toTestamentBookIndex(navigator.bible)
    val chapter = Ari.toChapter(ari)
    navigator.setPosition(partIndex,bookIndex,chapter)
    return if(fromBookStore) loadSingleVerseText(navigator.bible!!, navigator,ari,
    removeSpecialCodes) else getVerseByAri(ari, navigator.bible!!, navigator,
    removeSpecialCodes)
}

/**
 * Builds a display order where non-negative entries are verse indexes and a negative entry -i-1
 * marks pericope block i, placed before the verse at index Ari verse minus 1. With 3 verses and
 * one pericope at verse 2, the result is [0, -1, 1, 2]. Pericope aris must be in ascending verse
 * order, because blocks are consumed strictly in sequence.
 */
fun mergePericopeIndexes(versesCount: Int, pericopeAris: IntArray,
                         pericopeBlocks: Array<PericopeBlock>, pericopeBlocksCount: Int): IntArray {
    val result : IntArray = IntArray(versesCount + pericopeBlocksCount)

    var i = 0
    var ix = 0
    var vix = 0
    while (true) {
        if (i < pericopeBlocksCount && Ari.toVerse(pericopeAris[i]) - 1 == vix) {
            // yes, add pericope marker first at this verse index
            result[ix++] = -i - 1/* subtract 1 to make sure we don't use 0 */
            i++
        } else {
            if (vix >= versesCount) return result
            result[ix++] = vix++
        }
    }
}

/**
 * Adds amount to each colour channel and caps each at 255, so (200, 100, 50) with 80 becomes (255,
 * 180, 130). Color.rgb makes the result fully opaque.
 */
fun lightenColor(skin: BookItem, amount: Int): Int{

    var result = ContextCompat.getColor(App.instance, skin.colorResId)
    var red = Color.red(result)
    var green = Color.green(result)
    var blue = Color.blue(result)
    red += amount
    green += amount
    blue += amount
    if(red > 255) red = 255
    if(green > 255) green = 255
    if(blue > 255) blue = 255
    return Color.rgb(red,green,blue)
}
