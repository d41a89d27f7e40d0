/*
 * Finds verses for a keyword, a book reference or a Strong's number, and hands each hit to a
 * VerseListener as soon as it is found. For a loaded Bible, searchVerses builds a book filter and
 * runQuery asks SearchEngine.runSearch over the Bible's book store. Otherwise, searchBookChapters
 * walks a navigator chapter by chapter. For each chapter, searchBookText reads the text from
 * assets or a file, decrypts it if needed and checks for any hit, and searchTextBlocks turns each
 * matching block into a Verse. searchReference parses a book-chapter-verse string, and
 * searchStrongs builds HTML cards from the strongs2 table.
 */
package com.raltetra.bible.util

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.SparseBooleanArray
import com.raltetra.bible.App
import com.raltetra.bible.BibleCacheHolder
import com.raltetra.bible.BibleNavigator
import com.raltetra.bible.Decryptor
import com.raltetra.bible.DpUtils
import com.raltetra.bible.StrongsActivity
import com.raltetra.bible.TextReader
import com.raltetra.bible.Verse
import com.raltetra.bible.strongsDB
import com.raltetra.bible.toSpanned
import com.raltetra.bible.util.SearchTextUtils.expandAllVariants
import com.raltetra.bible.util.SearchTextUtils.parseSearchTerms
import yuku.alkitab.util.Ari
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Locale
import java.util.Vector

/**
 * Holds no fields of its own; all state lives in the navigators, tokens and result collections
 * passed to its methods.
 */
object BibleSearch {

    /**
     * Returns a SearchResult whose verses were also pushed to searchListener one by one. The
     * loaded path reports an occurrence count from runQuery, and the text path always reports 0.
     * The multi-term flag comes from how many terms the parsed keyword has.
     */
    @JvmStatic
    fun searchVerses(
        ctx: Context,
        navManager: BibleNavigator,
        keyword: String,
        place: BibleScope,
        matchMode: MatchMode,
        searchListener: VerseListener,
        bookList: Boolean,
        hebGreek: Boolean,
    ): SearchResult {

        // Only space characters are trimmed. key keeps its case; on the text path it is only used
        // to skip an empty keyword.
        var key = keyword.trim(' ')
        // EXACT mode wraps the lowercased key in double quotes, so " Grace " becomes "\"grace\"".
        // runQuery strips those quotes again before counting occurrences.
        val expandedKey: String = if (matchMode != MatchMode.EXACT) {
            key.lowercase(Locale.getDefault())
        } else {
            "\"${key.lowercase(Locale.getDefault())}\""
        }

        // The variant-expanded token exists only outside EXACT mode with hebGreek set; when it is
        // null, every later stage skips the smart-result pass.
        val useAdvancedGreekSearch = matchMode != MatchMode.EXACT && hebGreek

        val originalTerms = parseSearchTerms(expandedKey)
        val originalToken = SearchEngine.QueryToken(originalTerms)

        val advancedToken = if (useAdvancedGreekSearch) {
            val expandedTerms = expandAllVariants(originalToken.terms)
            SearchEngine.QueryToken(expandedTerms)
        } else null

        // The exact flag is set after both tokens are built, so the expansion in expandAllVariants
        // never sees it.
        originalToken.exact = matchMode == MatchMode.EXACT
        advancedToken?.exact = matchMode == MatchMode.EXACT

        val currentBible = navManager.bible
        var result: SearchResult
        if (currentBible != null && currentBible.isLoaded) {
            // The book store is built and parsed once per Bible and reused by later searches; this
            // requires source to be non-null.
            if (currentBible.bookStore == null) {
                val source = currentBible.source!!
                currentBible.bookStore = JavaUtils.createBookStore(source)
                BibleCacheHolder.parser.parse(currentBible, currentBible.bookStore)
            }

            val query = SearchEngine.Query()
            query.query_string = expandedKey
            val books = SparseBooleanArray()
            // Only the indices put here are true in the filter. ALL covers 0 to 65, OLD_TESTAMENT
            // 0 to 38 and NEW_TESTAMENT 39 to 65. APOCRYPHA starts at 66 and spans part 2's book
            // count, so 15 books give 66 to 80. Any other scope selects only the current book's
            // absolute index.
            when (place) {
                BibleScope.ALL -> {
                    for (i in 0 until 66) books.put(i, true)
                }
                BibleScope.OLD_TESTAMENT -> {
                    for (i in 0 until 39) books.put(i, true)
                }
                BibleScope.NEW_TESTAMENT -> {
                    for (i in 39 until 66) books.put(i, true)
                }
                BibleScope.APOCRYPHA -> {
                    val c = navManager.bible!!.parts[2].books.size
                    for (i in 66 until 66 + c) {
                        books.put(i, true)
                    }
                }
                else -> {
                    books.put(navManager.getAbsoluteBookIndex(), true)
                }
            }
            query.bookFilter = books

            result = runQuery(navManager, query, searchListener)

        } else {
            // parse result for non-loaded bible

            var bibleToParse = navManager.bible
            // In book-list mode the first Bible in App.instance.bibles is searched instead of the
            // current one.
            if (bookList) {
                bibleToParse = App.instance.bibles[0]
            }
            // The search moves this separate navigator, starting at navManager's part, book and
            // chapter, rather than navManager itself.
            val text = BibleNavigator(
                bibleToParse,
                navManager.partIndex,
                navManager.bookIndex,
                navManager.chapter
            )
            // Collects hits from every book searched below; the listener has already seen each one
            // by the time the result is built.
            val found = Vector<Verse>()
            // CURRENT_BOOK searches only the book this navigator was created at.
            if (place == BibleScope.CURRENT_BOOK) {
                searchBookChapters(
                    ctx,
                    key,
                    matchMode,
                    text,
                    found,
                    0,
                    originalToken,
                    searchListener,
                    bookList,
                    advancedToken
                )
            } else {
                if (place != BibleScope.ALL) {
                    // goToPart(1) selects the New Testament part, goToPart(2) the apocrypha
                    // and goToPart(0) the Old Testament part. Every entry of that part's
                    // verseList is then searched in turn.
                    val part = when (place) { BibleScope.NEW_TESTAMENT -> 1; BibleScope.APOCRYPHA -> 2; else -> 0 }
                    text.goToPart(part)

                    // setBookAndReset is called with each index of the part's book list in order,
                    // and each book is then searched from chapter 1.
                    val bookCount = text.getBookList()!!.size
                    for (a in 0 until bookCount) {
                        text.setBookAndReset(a, true)
                        searchBookChapters(
                            ctx,
                            key,
                            matchMode,
                            text,
                            found,
                            0,
                            originalToken,
                            searchListener,
                            bookList,
                            advancedToken
                        )
                    }
                } else {
                    // On this path, ALL covers parts 0 and 1 only; part 2 is not searched.
                    text.goToPart(0)
                    var bookCount = text.getBookList()!!.size
                    for (a in 0 until bookCount) {
                        text.setBookAndReset(a, true)
                        searchBookChapters(
                            ctx,
                            key,
                            matchMode,
                            text,
                            found,
                            0,
                            originalToken,
                            searchListener,
                            bookList,
                            advancedToken
                        )
                    }
                    text.goToPart(1)
                    bookCount = text.getBookList()!!.size
                    for (a in 0 until bookCount) {
                        text.setBookAndReset(a, true)
                        searchBookChapters(
                            ctx,
                            key,
                            matchMode,
                            text,
                            found,
                            0,
                            originalToken,
                            searchListener,
                            bookList,
                            advancedToken
                        )
                    }
                }
            }

            // The occurrence total is 0 here because the block search does not count matches.
            result = SearchResult(
                found.toMutableList() as ArrayList<Verse>,
                0,
                originalToken.terms.size > 1
            )
        }

        return result

    }

    /**
     * Each id from runSearch is an Ari value packing book, chapter and verse, decoded with
     * Ari.toBook, toChapter and toVerse. The Bible and its book store must be non-null after the
     * search. Verses reach the listener in id order, before the result is returned.
     */
    @JvmStatic
    fun runQuery(
        navManager: BibleNavigator,
        query: SearchEngine.Query,
        searchListener: VerseListener
    ): SearchResult {
        val found = java.util.ArrayList<Verse>()
        val books_store = navManager.bible?.bookStore
        val ids = SearchEngine.runSearch(navManager, books_store, query, searchListener)
        val bible = navManager.bible!!
        val books = bible.bookStore!!
        var total = 0
        for (i in 0 until ids.size()) {
            val verseNo = Ari.toVerse(ids.get(i))
            // A missing verse text becomes an empty string, and special codes are stripped before
            // display and counting.
            var content = books.getVerseText(ids.get(i)) ?: ""
            content = JavaUtils.removeSpecialCodes(content, true, null, null)
            val chapter = Ari.toChapter(ids.get(i))
            // bookIndex is the book's position inside its testament, while the book name is looked
            // up in the store by the absolute book number.
            val bookIndex = navManager.toTestamentIndex(Ari.toBook(ids.get(i)))
            val testament = BibleNavigator.testamentIndex(Ari.toBook(ids.get(i)))
            val book = Ari.toBook(ids.get(i))
            val tb = Verse(
                verseNo.toString(),
                content,
                chapter,
                false,
                bookIndex,
                testament,
                navManager.bible!!.name,
                books.books[book].name
            )
            // This counts non-overlapping occurrences of the query string, without exact mode's
            // quotes and in any case, in the verse. For example, with "Love love" (9 chars) and
            // the query "love", removing matches leaves " " (1 char), so 8 / 4 = 2.
            val needle = query.query_string.removeSurrounding("\"")
            val t = tb.verse.length - tb.verse.replace(needle, "", ignoreCase = true).length
            total += t / needle.length
            found.add(tb)
            searchListener.onVerseSelected(tb)
        }
        // more than one search term

        val result = SearchResult(
            found, total,
            parseSearchTerms(query.query_string).size > 1
        )
        return result
    }

    /**
     * Moves nav through the chapters of its current book, feeding each one to searchBookText. On
     * return, nav is left wherever the last nextChapter call put it, which may be the next book.
     */
    @JvmStatic
    fun searchBookChapters(
        ctx: Context,
        keyword: String,
        matchMode: MatchMode,
        nav: BibleNavigator,
        found: Vector<Verse>,
        mindex: Int,
        queryToken: SearchEngine.QueryToken,
        searchListener: VerseListener,
        inBookList: Boolean,
        qry_alt: SearchEngine.QueryToken?
    ) {
        Log.d("BibleSearch", "searching book : ${nav.getCurrentBook()?.name}")
        nav.chapter = 1

        // The starting book and part are kept so the loop can notice when nextChapter has crossed
        // into another book or part.
        val vind = nav.bookIndex
        val cind = nav.partIndex
        val maxchapters = nav.getCurrentBook()!!.chapterCount
        // A negative chapter count searches nothing, while a count of 0 still searches the current
        // chapter once.
        if (maxchapters < 0) return
        // The loop runs at most chapterCount + 1 times. It stops as soon as nextChapter moves the
        // navigator to a verse or chapter different from where the search started.
        for (a in 0..maxchapters) {
            searchBookText(
                ctx,
                nav,
                keyword,
                matchMode,
                found,
                mindex,
                queryToken,
                searchListener,
                inBookList,
                qry_alt
            )
            // increment
            nav.nextChapter()
            // If nextChapter never leaves the book, the loop still ends after chapterCount + 1
            // passes.
            if (vind != nav.bookIndex || cind != nav.partIndex) break
        }
    }

    /**
     * Reads the text at the navigator's current position and tests the whole text first, so that
     * only texts with at least one hit are split into blocks.
     */
    @JvmStatic
    fun searchBookText(
        ctx: Context,
        navigator: BibleNavigator,
        keyword: String,
        matchMode: MatchMode,
        found: Vector<Verse>,
        mindex: Int,
        queryToken: SearchEngine.QueryToken,
        searchListener: VerseListener,
        inlist: Boolean,
        qry_alt: SearchEngine.QueryToken?
    ) {

        // An empty keyword or a missing Bible yields no results.
        val len = keyword.length
        if (len == 0) return
        if (navigator.bible == null) return
        var data = ""
        // When isExternal is false the text comes from the app's assets. When it is true it is read
        // from a file path. A missing or unreadable file returns without results.
        val isExternal = navigator.bible!!.metadata.isExternal
        val fileName = navigator.getReferenceText()
        if (!isExternal) {
            var ins: InputStream? = null
            try {
                ins = ctx.assets.open(fileName)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // If the asset could not be opened, ins is null and the method returns. The close
            // below is reached only when ins is non-null.
            data = ins?.let { TextReader.read(it) } ?: return
            ins!!.close()
        } else {
            data = TextReader.read(File(fileName)) ?: return
        }
        // Blank text, for example an empty file, gives no results.
        if (data.isBlank()) return

        // Decryption must happen before lowercasing and matching, or the match would run over
        // encrypted text.
        if (navigator.bible != null && navigator.bible!!.isEncrypted) {
            data = Decryptor.decrypt(data)
        }
        // In book-list mode the raw text keeps its special codes; otherwise they are stripped
        // before matching and display.
        if (!inlist) data = JavaUtils.removeSpecialCodes(data, true, null, null)

        // try the expanded token first
        if (qry_alt != null) {
            // The expanded token is tried first. If it hits anywhere in the book, the blocks are
            // scanned with both tokens: exact hits of the original token are reported first and
            // the other hits as smart results.
            val dd = data.lowercase(Locale.getDefault())
            // findMatch returns an offset, or -1 when there is no hit. The expanded token is
            // always matched with its last argument set to false, whatever the match mode.
            val off = SearchEngine.findMatch(dd, qry_alt, 0, null, false)
            if (off > -1) {
                searchTextBlocks(
                    data,
                    navigator,
                    keyword,
                    matchMode,
                    found,
                    mindex,
                    queryToken,
                    searchListener,
                    qry_alt
                )
                // Returning here keeps the original-token pass below from scanning the blocks a
                // second time and adding each hit twice.
                return
            }
        }

        // then the original token
        val dd = data.lowercase(Locale.getDefault())
        // The last argument is true in every mode except ANY.
        val off = SearchEngine.findMatch(dd, queryToken, 0, null, matchMode != MatchMode.ANY)
        if (off > -1) {

            searchTextBlocks(
                data,
                navigator,
                keyword,
                matchMode,
                found,
                mindex,
                queryToken,
                searchListener,
                qry_alt
            )
            return
        }
    }


    /**
     * Splits the text into blocks separated by blank lines and tests each block against qry first.
     * A block that hits qry is reported as a normal result and skipped for qry_alt, so it is never
     * reported twice. A text without "\n\n" is treated as one block.
     */
    @JvmStatic
    fun searchTextBlocks(
        txt: String,
        navigator: BibleNavigator,
        keyword: String,
        matchMode: MatchMode,
        found: Vector<Verse>,
        mindex: Int,
        qry: SearchEngine.QueryToken?,
        searchListener: VerseListener,
        qry_alt: SearchEngine.QueryToken?
    ) {
        val subverses = txt.split("\n\n")

        for (verse in subverses) {
            // exact matches of the original token

            if (qry != null) {
                val dd2 = verse.lowercase(Locale.getDefault())
                val off2 = SearchEngine.findMatch(dd2, qry, 0, null, matchMode != MatchMode.ANY)
                if (off2 > -1) {
                    val tobj = Verse(
                        DpUtils.getVerseNumber(verse),
                        verse.replace("\u2020", "\n\n"),
                        navigator.chapter,
                        true,
                        navigator.bookIndex,
                        navigator.partIndex,
                        navigator.bible?.name,
                        navigator.getCurrentBook()?.shortName
                    )
                    tobj.isSmartSearchResult = false
                    searchListener.onVerseSelected(tobj)
                    found.add(tobj)
                    continue
                }
            }

            // matches of the expanded token count as smart search results
            if (qry_alt != null) {
                var dd = verse.lowercase(Locale.getDefault())
                var off = SearchEngine.findMatch(dd, qry_alt, 0, null, false)
                if (off > -1) {
                    val tobj = Verse(
                        DpUtils.getVerseNumber(verse),
                        verse,
                        navigator.chapter,
                        true,
                        navigator.bookIndex,
                        navigator.partIndex,
                        navigator.bible?.name,
                        navigator.getCurrentBook()?.shortName
                    )
                    tobj.isSmartSearchResult = true
                    searchListener.onVerseSelected(tobj)
                    found.add(tobj)
                }
            }
        }
    }

    /**
     * Turns every blank-line-separated block into a Verse at the navigator's current chapter, book
     * and part, without any matching or removal of special codes. An empty text still yields one
     * Verse with empty text, because split returns one empty element.
     */
    @JvmStatic
    fun toVerses(txt: String, navigator: BibleNavigator): List<Verse>
    {
        val verses = txt.split("\n\n")
        val tobjs = mutableListOf<Verse>()
        for (verse in verses)
        {
            val tobj = Verse(
                DpUtils.getVerseNumber(verse),
                verse,
                navigator.chapter,
                true,
                navigator.bookIndex,
                navigator.partIndex,
                navigator.bible?.name,
                navigator.getCurrentBook()?.shortName
            )
           tobjs.add(tobj)
        }
        return tobjs
    }

    /**
     * Parses a reference and reports one result for each book whose name contains the parsed name,
     * ignoring case, and whose chapter count covers the parsed chapter. With "John 3:16", the mark
     * is ":" and the split is on " ", giving the name "John", chapter 3 and verse 16. "1 John"
     * also matches when it has at least 3 chapters.
     */
    @JvmStatic
    fun searchReference(
        navManager: BibleNavigator,
        keyword: String,
        searchListener: VerseListener
    ) {
        val currentBible = navManager.bible ?: return

        var mark = "#"
        var splitMark = " "
        // The first of ".", "-", "#", "/" and ":" found, in that order, becomes the mark; a
        // keyword with none of them uses a space.
        if (keyword.contains(".")) mark = "."
        else if (keyword.contains("-")) mark = "-"
        else if (keyword.contains("#")) mark = "#"
        else if (keyword.contains("/")) mark = "/"
        else if (keyword.contains(":")) mark = ":"
        else mark = " "
        // Without a space the whole keyword is split on the mark, so "John.3.16" gives ["John",
        // "3", "16"].
        if (!keyword.contains(" ")) splitMark = mark


        val keys = keyword.split(splitMark) // location reference
        // A lone number such as "42" is not a reference and ends the search; a lone word goes on
        // with chapter 1 and verse 1.
        if (keys.size < 2)    // no reference
            if (TextUtils.isDigitsOnly(keys[0]))
                return

        // A leading number belongs to the book's name, as in "1 Kings 2:3".
        val nameParts = if (splitMark == " " && keys.size > 2 && TextUtils.isDigitsOnly(keys[0])) 2 else 1
        val bookname = keys.subList(0, nameParts).joinToString(" ")
        // When both separators are the same, everything after the name is chapter and verse.
        // Otherwise the first part after the name is split on the mark, so "1 Kings 2:3" gives
        // ["2", "3"].
        var chapter_verse = if (splitMark == mark) keys.subList(nameParts, keys.size) else keys[nameParts].split(mark)

        var chapter = 1
        var verse = 1
        if (chapter_verse.size >= 1) {
            // Chapter or verse text that is not a number falls back to 1.
            chapter = chapter_verse[0].toIntOrNull() ?: 1
        }
        if (chapter_verse.size >= 2) {
            verse = chapter_verse[1].toIntOrNull() ?: 1
        }
        var parts = currentBible.parts.size
        for (i in 0 until parts) {

            var books = currentBible
                .parts[i].books.size

            for (k in 0 until books) {
                var book = currentBible
                    .parts[i]
                    .books[k]
                // A chapter of 0 or less matches no book.
                if (chapter > 0 && chapter <= book.chapterCount)
                    if (book.name
                            .contains(bookname, ignoreCase = true)
                    ) {

                        // The result text is the book name and chapter, k is the book's index
                        // within part i, and type 1 marks it as a reference hit.
                        var tobj = Verse(
                            "${verse}", "${book.name} ${chapter}",
                            chapter, false, k,
                            i, currentBible.name,
                            book.name
                        )
                        tobj.searchResultType = 1
                        tobj.isSmartSearchResult = true
                        searchListener.onVerseSelected(tobj)

                    }
            }

        }
    }

    /**
     * The regex is case-sensitive, so only an uppercase H or G prefix passes and "h7225" returns
     * at once. "G26" looks up one row with number 'G26'. A bare "26" looks up both 'G26' and 'H26'
     * with a limit of 2.
     */
    @JvmStatic
    fun searchStrongs(stongsNum: String, searchListener: VerseListener) {
        if (!stongsNum.matches(Regex("[HG]?\\d+"))) return
        var isHebrew = (stongsNum.indexOf('H', 0, ignoreCase = true) >= 0)
        // without an H or G prefix both languages are looked up
        val anyLanguage = !isHebrew && (stongsNum.indexOf('G', 0, ignoreCase = true) == -1)

        val numPart = Regex("(\\d+)").find(stongsNum, 0)?.groupValues?.get(1)


        val strongs_num = (if (isHebrew) "H" else "G") + numPart

        // use closes the database object when the block ends, including the early return below.
        App.instance.strongsDB.use {
            if (numPart.isNullOrBlank()) return@use

            // Only the low 24 bits of the accent colour are kept, so 0xFF3366CC becomes "#3366CC"
            // for the HTML font tags.
            val hex = String.format(
                "#%06X",
                0xFFFFFF and App.skin.accentColor
            )

            val query = if (anyLanguage)
                "number='G$numPart' OR number='H$numPart'"
            else "number='$strongs_num'"

            val maxcount = if (anyLanguage) "2" else "1"
            val cursor = this.query(
                "strongs2", null, query,
                null, null, null, null,
                maxcount
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    var hasHebrew = false
                    // isHebrew is re-read from each row's number, replacing the value taken from
                    // the prefix. A Hebrew row that follows a Hebrew row is skipped; continue goes
                    // on to moveToNext.
                    do {
                        isHebrew = cursor.getString(cursor.getColumnIndex("number")).contains("H")
                        if (hasHebrew && isHebrew) continue
                        hasHebrew = isHebrew
                        val strongs_id = (if (isHebrew) "H" else "G") + numPart
                        var desc = "<h4><u>$strongs_id</u></h4>"

                        desc += "<font color='"
                        desc += "$hex' ><b> "
                        desc += "${if (isHebrew) "Hebrew" else "Greek"}:  </font></b>"
                        desc += cursor.getString(cursor.getColumnIndex("lemma")) + "<br>"

                        desc += "<font color='$hex' ><b>Transliteration:  </b></font>"
                        desc += ("" + cursor.getString(cursor.getColumnIndex("xlit")) + "<br/>")

                        desc += "<font color='$hex' ><b>Pronunciation:  </b></font>"
                        desc += cursor.getString(cursor.getColumnIndex("pronounce")) + " <br/><p>"

                        // The description is formatted by StrongsActivity with the same accent
                        // colour and appended after the lemma, transliteration and pronunciation
                        // lines.
                        desc +=
                            StrongsActivity.formatDescription(
                                cursor.getString(
                                    cursor.getColumnIndex("description")
                                ), hex
                            )
                        desc += "<br/><br/>     👉 "
                        desc += ("<font color='$hex'>[ READ MORE ] </font>")

                        val spanned = desc.toSpanned()

                        // The placeholder Verse carries no reference. Type 2 marks it as a
                        // Strong's card whose HTML, already converted to spanned text, is in
                        // searchResultText, and whose number, such as "H7225", is in
                        // strongsNumber.
                        val tobj = Verse("", "", 0, true, 0, 0, "_", "_")
                        tobj.isSmartSearchResult = true
                        tobj.searchResultType = 2
                        tobj.searchResultText = spanned
                        tobj.strongsNumber = strongs_id

                        searchListener.onVerseSelected(tobj)
                    } while (cursor.moveToNext())
                }
                // The cursor is closed only after every row has been turned into a card.
                cursor.close()
            }
        }

    }
}
