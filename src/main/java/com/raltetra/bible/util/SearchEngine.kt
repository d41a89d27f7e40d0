package com.raltetra.bible.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.SparseBooleanArray
import com.raltetra.bible.BibleNavigator
import yuku.alkitab.model.BibleBookStore
import yuku.alkitab.util.Ari
import yuku.alkitab.util.IntArrayList
import java.util.regex.Matcher

/**
 * Matches search terms (from SearchTextUtils.parseSearchTerms) against verse text. A term with a
 * leading '+' must match as a whole word or phrase; others match anywhere.
 */
object SearchEngine {

    class Query {
        /** The lowercased query; exact mode wraps it in quotes. */
        var query_string: String = ""
        /** Absolute 0-based book ids to search (0..38 OT, 39..65 NT, 66+ extra books). */
        var bookFilter: SparseBooleanArray? = null
    }

    class QueryToken(val terms: Array<String>) {
        var exact: Boolean = false
    }

    /**
     * Index of the earliest hit at or after [start], or -1. Not strict: any one term is enough.
     * Strict (whole-word and exact modes): every term must occur, each as a whole word. Null
     * [matchers] are built from the token's terms.
     */
    @JvmStatic
    fun findMatch(text: String, token: QueryToken, start: Int, matchers: Array<Matcher>?, strict: Boolean): Int {
        if (token.terms.isEmpty()) return -1
        // Strict mode makes every term a whole-word term by putting '+' before it once the exact
        // marker is stripped.
        val terms = if (strict) token.terms.map { "+" + SearchTextUtils.stripExactMarker(it) }.toTypedArray() else token.terms
        var first = -1
        // Given matchers are reset to this text, so they can be reused across verses; the strict
        // '+' forms are only built when matchers is null.
        for (m in matchers ?: SearchTextUtils.buildMatchers(terms)) {
            m.reset(text)
            // find(start) throws if start is below 0 or past the end of the text.
            if (m.find(start)) {
                if (first < 0 || m.start() < first) first = m.start()
            } else if (strict) {
                // In strict mode one missing term fails the whole text.
                return -1
            }
        }
        return first
    }

    /** The text with a background of [color] over every occurrence of every term. */
    @JvmStatic
    fun highlight(text: CharSequence?, token: QueryToken?, color: Int): CharSequence {
        if (text == null || token == null) return text ?: ""
        val out = SpannableStringBuilder(text)
        for (m in SearchTextUtils.buildMatchers(token.terms)) {
            m.reset(text)
            while (m.find()) {
                // Zero-length matches are skipped, as an empty span would show nothing.
                if (m.end() > m.start()) out.setSpan(BackgroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return out
    }

    /** The aris of the verses of a store-backed bible that hold the query, in book order. */
    @JvmStatic
    fun runSearch(nav: BibleNavigator, store: BibleBookStore?, query: Query, listener: VerseListener): IntArrayList {
        val ids = IntArrayList()
        // Without a store there are no results.
        store ?: return ids
        val token = QueryToken(SearchTextUtils.parseSearchTerms(query.query_string))
        for (book in store.books) {
            // A null filter skips every book, so a search needs a filter set.
            if (query.bookFilter?.get(book.bookId) != true) continue
            var chapter = 1
            while (true) {
                // Chapters are read from 1 until the store returns none, so the first missing
                // number ends the book.
                val verses = store.getVerses(book, chapter) ?: break
                for (i in 0 until verses.verseCount) {
                    // Markup and Strong's markers are removed and the text lowercased to compare
                    // with the lowercased query.
                    val text = JavaUtils.removeSpecialCodes(verses.getVerse(i), true, null, null).lowercase()
                    // Verses in an ari are numbered from 1, so index i is verse i + 1.
                    if (findMatch(text, token, 0, null, false) > -1) ids.add(Ari.encode(book.bookId, chapter, i + 1))
                }
                chapter++
            }
        }
        return ids
    }
}
