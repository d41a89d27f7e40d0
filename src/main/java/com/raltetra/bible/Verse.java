/*
 * Holds one verse's text, place and user state, and turns it into a highlights-table row through
 * getContentValue. The place fields (chapter, book and part indexes, bible and book names) are
 * fixed at construction. The text, number, highlight colour, note and search-result fields can be
 * changed later. isTitle is recomputed only in updateIfTitle, so that method has to be called
 * again after the number or text changes. htmled, xrefdata and footnoteSparce are filled in by
 * callers; this class never computes them.
 */
package com.raltetra.bible;

import android.content.ContentValues;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import com.raltetra.bible.util.JavaUtils;

import java.util.ArrayList;

/**
 * One verse (or heading) of a chapter with the user's highlights and note. chapter is the chapter
 * number, bookIndex the book inside its part and partIndex the part (testament). Stored in the
 * highlights table and, through Gson, inside titles; render caches are transient.
 */
public class Verse {
    /**
     * Kept as a string and may be null or blank; updateIfTitle treats either as a heading.
     */
    private String verseNum;
    private String verse;
    private final int chapter;
    private final boolean numberInText;
    private final int bookIndex;
    private final int partIndex;
    private final String bibleName;
    private final String bookName;
    private int ari;
    /**
     * 0 means no whole-verse colour; isHighLighted also counts the ranges in highlights.
     */
    private int highlightColor;
    /**
     * Final and handed out by getHighlights as the list itself, not a copy, so callers add and
     * remove ranges in place; getContentValue writes it into col3.
     */
    private final ArrayList<Highlight> highlights = new ArrayList<>();
    private String note;
    /**
     * Starts as an empty string rather than null, as kjvStrongs does.
     */
    private String footnote = "";
    private transient SparseArray<String> footnoteSparce;
    private int footNoteIndex = -1;
    private String kjvStrongs = "";
    private boolean dismissStrongs;
    private boolean showxref;
    private transient CharSequence xrefdata;
    private boolean iSyesBible;
    private boolean isTitle;
    private boolean isFootNote;
    private transient SpannableStringBuilder htmled;
    private String titleCategory;
    /**
     * 0 means unset; getContentValue then stamps the current time instead.
     */
    private long dateAdded;
    private int searchResultType;
    private transient CharSequence searchResultText;
    private String strongsNumber;
    private boolean isSmartSearchResult;

    /**
     * Does not set isTitle; it stays false until updateIfTitle runs.
     */
    public Verse(String verseNum, String verse, int chapter, boolean numberInText, int bookIndex,
                 int partIndex, String bibleName, String bookName) {
        this.verseNum = verseNum;
        this.verse = verse;
        this.chapter = chapter;
        this.numberInText = numberInText;
        this.bookIndex = bookIndex;
        this.partIndex = partIndex;
        this.bibleName = bibleName;
        this.bookName = bookName;
    }

    public String getVerseNum() {
        return verseNum;
    }

    public void setVerseNum(String verseNum) {
        this.verseNum = verseNum;
    }

    public String getVerse() {
        return verse;
    }

    public void setVerse(String verse) {
        this.verse = verse;
    }

    public int getChapter() {
        return chapter;
    }

    public int getBookIndex() {
        return bookIndex;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public String getBibleName() {
        return bibleName;
    }

    public String getBookName() {
        return bookName;
    }

    public int getAri() {
        return ari;
    }

    public void setAri(int ari) {
        this.ari = ari;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Changes made to the returned list change this verse and what getContentValue writes.
     */
    public ArrayList<Highlight> getHighlights() {
        return highlights;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFootnote() {
        return footnote;
    }

    public void setFootnote(String footnote) {
        this.footnote = footnote;
    }

    public SparseArray<String> getFootnoteSparce() {
        return footnoteSparce;
    }

    public void setFootnoteSparce(SparseArray<String> footnoteSparce) {
        this.footnoteSparce = footnoteSparce;
    }

    public int getFootNoteIndex() {
        return footNoteIndex;
    }

    public void setFootNoteIndex(int footNoteIndex) {
        this.footNoteIndex = footNoteIndex;
    }

    public String getKjvStrongs() {
        return kjvStrongs;
    }

    public void setKjvStrongs(String kjvStrongs) {
        this.kjvStrongs = kjvStrongs;
    }

    public boolean getDismissStrongs() {
        return dismissStrongs;
    }

    public void setDismissStrongs(boolean dismissStrongs) {
        this.dismissStrongs = dismissStrongs;
    }

    public boolean getShowxref() {
        return showxref;
    }

    public void setShowxref(boolean showxref) {
        this.showxref = showxref;
    }

    public CharSequence getXrefdata() {
        return xrefdata;
    }

    public void setXrefdata(CharSequence xrefdata) {
        this.xrefdata = xrefdata;
    }

    /** True for verses read from a version store rather than a chapter file. */
    public boolean getISyesBible() {
        return iSyesBible;
    }

    public void setISyesBible(boolean iSyesBible) {
        this.iSyesBible = iSyesBible;
    }

    public boolean isTitle() {
        return isTitle;
    }

    /** A verse with no number, or whose text starts with a zero-width space or a book sign, is a heading. */
    public void updateIfTitle() {
        // A null or blank verseNum alone makes a heading, whatever the text. Otherwise the two
        // prefix checks read verse. Example: verseNum " " gives true at once; verseNum "3" with
        // text "In the beginning" gives false.
        isTitle = verseNum == null || verseNum.trim().isEmpty()
                || verse.startsWith("\u200B") || verse.startsWith("\uD83D\uDCD6");
    }

    public boolean isFootNote() {
        return isFootNote;
    }

    public void setFootNote(boolean footNote) {
        isFootNote = footNote;
    }

    /**
     * Either test is enough: colour 0 with one range still counts as highlighted, and so does a
     * colour with no ranges.
     */
    public boolean isHighLighted() {
        return highlightColor != 0 || !highlights.isEmpty();
    }

    public SpannableStringBuilder getHtmled() {
        return htmled;
    }

    public void setHtmled(SpannableStringBuilder htmled) {
        this.htmled = htmled;
    }

    public String getTitleCategory() {
        return titleCategory;
    }

    public void setTitleCategory(String titleCategory) {
        this.titleCategory = titleCategory;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /** 0 a verse, 1 a book or chapter reference, 2 a Strong's entry. */
    public int getSearchResultType() {
        return searchResultType;
    }

    public void setSearchResultType(int searchResultType) {
        this.searchResultType = searchResultType;
    }

    public CharSequence getSearchResultText() {
        return searchResultText;
    }

    public void setSearchResultText(CharSequence searchResultText) {
        this.searchResultText = searchResultText;
    }

    public String getStrongsNumber() {
        return strongsNumber;
    }

    public void setStrongsNumber(String strongsNumber) {
        this.strongsNumber = strongsNumber;
    }

    public boolean isSmartSearchResult() {
        return isSmartSearchResult;
    }

    public void setSmartSearchResult(boolean smartSearchResult) {
        isSmartSearchResult = smartSearchResult;
    }

    /** The highlights table row of this verse. */
    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        // The keys are the highlights table's columns as PlanDatabase.onCreate creates them; col2
        // holds the book name and col3 the formatted highlights.
        values.put("verseNum", verseNum);
        values.put("verse", verse);
        values.put("chapter", chapter);
        values.put("bookIndex", bookIndex);
        values.put("partIndex", partIndex);
        values.put("bible_name", bibleName);
        values.put("col2", bookName);
        values.put("highlight", highlightColor);
        values.put("note", note);
        values.put("title", titleCategory);
        // A verse that already has a dateAdded keeps it, and one with 0 gets the current time. The
        // value is written as a string because the time column is TEXT.
        values.put("time", String.valueOf(dateAdded != 0 ? dateAdded : System.currentTimeMillis()));
        values.put("col3", JavaUtils.formatHighlights(highlights));
        return values;
    }

    @Override
    public String toString() {
        // Strips the codes from the text and then appends the reference, giving the form "text —
        // Genesis 1:3", with verseNum after the colon as it is stored.
        return JavaUtils.removeSpecialCodes(verse, true, null, null) + " — " + bookName + " " + chapter + ":" + verseNum;
    }
}
