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
            // The menu is cleared while the mode is still created, so selection remains possible
            // but shows no actions.
            menu?.clear()
            return true
        }
    }
}

fun loadHighlightsAndNotes(verse: ArrayList<Verse>, context: Context) {

    App.instance.database.use {
        for (v in verse) {
            val row = getVerseFromDB(v, 1)
            row?.let { query ->
                if (query.moveToFirst()) {
                    // Only the first row returned is used; the cursor is closed whether or not a
                    // row exists.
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

    // Inline-note markers are appended after highlights are loaded, so they change the verse text
    // shown but not the stored highlight data.
    if(App.inlineNoteOn) {
        App.instance.strongsDB.use {
            for (v in verse) {
                val cnt = getXrefCount(v.ari)
                // marks the verse as having an inline note
                if (cnt > 0) v.verse = v.verse + "@<x0@>@/"
            }
        }
    }
}

fun parseVerses(txt: String?, nav: BibleNavigator, context: Context, boba: Bible?): ArrayList<Verse> {
    val verses = ArrayList<Verse>()
    var footnote: String

    if (txt != null) {
        val paras = splitParagraphs(txt)
        val abname = boba?.parts?.get(nav.chapter)?.books?.get(nav.verse)?.name
        val currTrans = boba?.shortName
        var i: String
        var verse: Verse

        if(boba != null && boba.hasStrongs())
        {

            for (p in paras) {
                if (!p.isBlank()) {
                    i = p
                    // Text after the first "†" is the footnote; any further "†" segments are
                    // discarded.
                    if(i.contains("†")){
                        val footSplt = i.split("†")
                        footnote = footSplt[1]
                        i = footSplt[0]
                    }
                    else footnote = ""

                    val vnum = DpUtils.getVerseNumber(i)

                    // Strongs markers are removed from the displayed text, while the raw text is
                    // kept in kjvStrongs for lookup.
                    verse = Verse(vnum, DpUtils.removeMatches(i, DpUtils.getStrongsPattern(),""), nav.subVerse, true, nav.verse, nav.chapter, boba.shortName, abname)
                    verse.footnote = footnote
                    verse.kjvStrongs = i
                    verse.iSyesBible = false

                    verse.ari = Ari.encode(
                        nav.verse.toAbsoluteBookIndex(nav.chapter, boba),
                        nav.subVerse,
                        vnum.toIntOrNull() ?: 0
                    )
                    verses.add(verse)
                }
            }
        }
        else {
            for (p in paras) {
                if (!p.isBlank()) {
                    i = p
                    if (i.contains("†") ) {
                        val footSplt = i.split("†")
                        footnote = footSplt[1]
                        i = footSplt[0]
                    } else footnote = ""

                    // A zero-width space marks a paragraph without a verse number, so it gets an
                    // empty number and its ari verse part becomes 0.
                    val vnum = if (i.contains('\u200B'))
                        ""
                    else {
                        DpUtils.getVerseNumber(i)
                    }

                    verse = Verse(vnum, i, nav.subVerse, true, nav.verse, nav.chapter, currTrans, abname)
                    verse.iSyesBible = false
                    verse.footnote = footnote
                    verse.ari =
                        Ari.encode(nav.verse.toAbsoluteBookIndex(nav.chapter, boba), nav.subVerse, vnum.toIntOrNull() ?: 0)
                    verses.add(verse)
                }
            }
        }
        // The translation description is appended as a final pseudo-verse with an empty number, so
        // it never matches a verse lookup by number.
        boba?.metadata?.description?.let {
            if (it.isNotBlank()) {
                verse = Verse("", it, nav.subVerse, true, nav.verse, nav.chapter, currTrans, abname)
                verse.iSyesBible = false
                verses.add(verse)
            }
        }
    }
    // This runs even when txt is null, so an empty list still goes through the database read.
    loadHighlightsAndNotes(verses, App.instance)
    return verses
}

fun splitParagraphs(txt: String): ArrayList<String> {

    val parags = ArrayList<String>()
    var offset = 0
    var nextIndex: Int

    while (true) {
        // Paragraphs are separated by a blank line. Consecutive separators yield empty strings,
        // which callers skip with isBlank; text with no separator gives a single paragraph.
        nextIndex = txt.indexOf("\n\n", offset)
        if(nextIndex == -1)
        {
            parags.add(txt.substring(offset,txt.length))
            break
        }
        parags.add(txt.substring(offset,nextIndex))
        offset = nextIndex+2
    }

    return parags
}

fun loadVerses(bible: Bible, navigator: BibleNavigator): ArrayList<Verse> {

    var input: InputStream? = null
    var data: String? = null
    var data_wC: String? = null

    // The !! throws if isExternal was never set. Bundled translations are read from assets, and
    // external ones from a file path.
    if(!bible.metadata.isExternal!!) {
        try {
            input = App.instance.assets.open(navigator.getReferenceText(bible))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        if (input != null) data = TextReader.read(input)

        // The stream is closed only after a successful read; if TextReader.read throws, it stays
        // open.
        if (input != null) input.close()
    }
    else{
        val fileT = File(navigator.getReferenceText(bible))
        data = TextReader.read(fileT)
    }
    // Encrypted text is decrypted before parsing; if the read failed, data is null and is passed
    // through as is.
    if (bible.isEncrypted) data_wC = Decryptor.decrypt(data)
    else data_wC = data

    val parsed = parseVerses(data_wC, navigator, App.instance, bible)
    return parsed
}

fun getVerseRange(ari: Int, nt: Int, bible: Bible, navigator: BibleNavigator, removeSpecialCodes: Boolean): List<Verse> {

    val vi0 = Ari.toVerse(ari)
    val vi1 = Ari.toVerse(nt)
    val s0 = vi0.toString()

    val vlist = ArrayList<Verse>()
    val verses = loadVerses(bible, navigator)
    var index = -1
    val tgt = verses.find { verse ->
        (verse.verseNum == s0 || verse.verseNum.indexOf(s0) in (0..6)).also {
            if (it) index = verses.indexOf(verse)
        }
    }
    tgt?.let { tgt ->
        if (removeSpecialCodes) {
            tgt.verse = JavaUtils.removeSpecialCodes(tgt.verse, true, null, null)
        }
        vlist.add(tgt)
        // With nt of zero only the start verse is returned, even when a later range would exist.
        if (nt == 0) return vlist
        if (index > -1) {
            // Each further verse is looked up on its own, so verses missing from the chapter are
            // skipped rather than ending the range.
            for (vi in vi0 + 1..vi1) {
                val sv = vi.toString()
                verses.find { verse ->
                    verse.verseNum == sv || verse.verseNum.indexOf(sv) in (0..6)
                }?.let { flt ->
                    if (removeSpecialCodes) {
                        flt.verse = JavaUtils.removeSpecialCodes(flt.verse, true, null, null)
                    }
                    vlist.add(flt)
                }
            }
        }
    }
    return vlist
}

fun getVerseByAri(ari: Int, bible: Bible, navigator: BibleNavigator, removeSpecialCodes: Boolean): Verse? {

    val vi = Ari.toVerse(ari)
    val vs = vi.toString()

    val verses = loadVerses(bible, navigator)
    var r = verses.find { verse ->
        verse.verseNum == vs || verse.verseNum.indexOf(vs) in (0..6)
    }
    if (r != null && removeSpecialCodes) {
        r.verse = JavaUtils.removeSpecialCodes(r.verse, true, null, null)
    }
    return r
}

fun getVerseFromBible(bible: Bible, ari: Int, navigator: BibleNavigator, isYesBible: Boolean,
                      removeSpecialCodes: Boolean): Verse? {

    var q : Verse?  = null
    val bi = Ari.toBook(ari)
    var ti = bi.getTestament(bible)
    ti = bi.toTestamentBookIndex(bible)
    val ci = Ari.toChapter(ari)
    val vi = Ari.toVerse(ari)
    val vs = vi.toString()

    if(!isYesBible) {
        val verses = loadVerses(bible, navigator)
        q = verses.find { verse ->
            verse.verseNum == vs ||
            verse.verseNum.indexOf(vs) in (0..6)
            }
        if (removeSpecialCodes && q != null) {
            q.verse = JavaUtils.removeSpecialCodes(q.verse, true, null, null)
        }
    }
    else{
        q = loadSingleVerseText(bible,navigator,ari,true)}
    return q
}

fun loadVerseTexts(b: Bible, navigator: BibleNavigator, ari: Int, nt: Int, removeSpecialCodes: Boolean): List<Verse> {

    var txt:String
    val list = ArrayList<Verse>()
    if(!b.isDatabaseBased) return list

    // The book store is built lazily from source on first use and cached on the Bible for later
    // calls.
    if(b.bookStore == null) {
        val jtxt = b.source!!
        b.bookStore = JavaUtils.createBookStore(jtxt)
    }
    val bi = Ari.toBook(ari)
    val ti = bi.toTestamentBookIndex(b)
    val ci = Ari.toChapter(ari)
    val vi0 = Ari.toVerse(ari)
    // An nt of zero means a single verse; otherwise every verse from vi0 to Ari.toVerse(nt) inclusive is
    // loaded, and missing texts become empty strings.
    val vi1 = if(nt == 0) vi0 else Ari.toVerse(nt)
    val abookc = navigator.toYukuBook(b)

    for (vi in vi0..vi1) {
        if(b.bookStore != null) txt = b.bookStore!!.loadVerseText(abookc, ci, vi) ?: ""
        else txt = ""
        val txtt = vi.toString()
        if(removeSpecialCodes) txt = JavaUtils.removeSpecialCodes(txt, true, null, null)
        val verse = Verse(
            txtt, txt, ci, false, ti, bi.getTestament(b),
                    b.shortName, abookc?.shortName)
        verse.iSyesBible = true
        list.add(verse)
    }
    return list
}

fun loadSingleVerseText(b: Bible, navigator: BibleNavigator, ari: Int, removeSpecialCodes: Boolean): Verse? {

    var verse: Verse? = null
    if(b.isDatabaseBased) {
        if (b.bookStore == null) {
            val jtxt = b.source!!
           b.bookStore = JavaUtils.createBookStore(jtxt)
        }
        val bi = Ari.toBook(ari)
        val ti = bi.toTestamentBookIndex(b)
        val ci = Ari.toChapter(ari)
        val vi = Ari.toVerse(ari)
        val abookc = navigator.toYukuBook(b)

        var txt: String = b.bookStore?.loadVerseText(abookc, ci, vi) ?: ""
        val txtt = vi.toString()

        if(removeSpecialCodes) txt = JavaUtils.removeSpecialCodes(txt, true, null, null)
        verse = Verse(txtt, txt, ci, false, ti, bi.getTestament(b), b.shortName, abookc?.shortName)
        verse.iSyesBible = true
    }
    return verse
}

fun getVerseAt(ari: Int, navigator: BibleNavigator, useBOAB: Boolean, removeSpecialCodes: Boolean):Verse? {

    val bi = Ari.toBook(ari)
    val ti = bi.getTestament(navigator.bible)
    val boab = bi.toTestamentBookIndex(navigator.bible)
    val ci = Ari.toChapter(ari)
    // The navigator is moved to the verse's book and chapter before loading, because both load
    // paths read from the navigator's current position.
    navigator.setPosition(ti,boab,ci)
    return if(useBOAB) loadSingleVerseText(navigator.bible!!, navigator,ari,
    removeSpecialCodes) else getVerseByAri(ari, navigator.bible!!, navigator,
    removeSpecialCodes)
}

fun mergePericopeIndexes(versesCount: Int, pericopeAris: IntArray,
                         pericopeBlocks: Array<PericopeBlock>, pericopeBlocksCount: Int): IntArray {
    val result : IntArray = IntArray(versesCount + pericopeBlocksCount)

    var i = 0
    var ix = 0
    var vix = 0
    while (true) {
        // Markers are emitted before the verse they precede: a.d gives a 1-based verse number,
        // compared here against the 0-based verse index vix. Blocks must be sorted by verse for
        // this to interleave correctly.
        if (i < pericopeBlocksCount && Ari.toVerse(pericopeAris[i]) - 1 == vix) {
            // yes, add pericope marker first at this verse index
            result[ix++] = -i - 1/* subtract 1 to make sure we don't use 0 */
            i++
        } else {
            // This return is reached only after every verse is placed, so trailing blocks at verse
            // index versesCount are still emitted first. Blocks beyond that are dropped, leaving
            // zeros at the end of result.
            if (vix >= versesCount) return result
            result[ix++] = vix++
        }
    }
}

fun lightenColor(n: BookItem, amount: Int): Int{

    var result = ContextCompat.getColor(App.instance, n.colorResId)
    var red = Color.red(result)
    var green = Color.green(result)
    var blue = Color.blue(result)
    red += amount
    green += amount
    blue += amount
    // Each channel is clamped at 255. For example, with amount 40 a channel of 230 becomes 255,
    // while 100 becomes 140. A negative amount is not clamped at 0.
    if(red > 255) red = 255
    if(green > 255) green = 255
    if(blue > 255) blue = 255
    return Color.rgb(red,green,blue)
}
