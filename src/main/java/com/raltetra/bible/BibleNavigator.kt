/*
 * Tracks a reading position (part, book, chapter) inside a Bible, keeps it within the bible's
 * bounds, and moves it one chapter at a time across book and part boundaries. Changes of bible or
 * position go through clampPosition, which loads currentPart via loadPart and currentBook via
 * updateCurrentBook. updateCurrentBook remembers what it loaded in cachedPart/cachedBook, refills
 * mediaList and fires bookLoadedCallback. nextChapter, previousChapter and setPosition always
 * report to the registered listeners as (notify, changed, from); copyFrom does so only when asked.
 * For database-based bibles a bookStore is built and parsed on demand, and the absolute book index
 * is mapped into it for verse lookups.
 */
package com.raltetra.bible

import com.raltetra.bible.util.JavaUtils

/**
 * "partIndex" indexes a Part of the bible, "bookIndex" a Book within that part and "chapter" is a
 * 1-based chapter number within the book.
 */
class BibleNavigator(bible: Bible?, var partIndex: Int,
                            var bookIndex: Int, var chapter: Int) {
    /**
     * Set only by the bible setter; buildMediaList compares partIndex against it.
     */
    private var partCount: Int = 0
    /**
     * When false, buildMediaList leaves mediaList empty.
     */
    var autoPlay: Boolean = false
    private var currentPart: Part? = null
    private var currentBook: Book? = null
    /**
     * Cleared together with the listeners by clearCallbacks.
     */
    var pendingAction: (() -> Unit)? = null
    /**
     * Invoked by updateCurrentBook each time it loads a book that differs from the cached one.
     */
    var bookLoadedCallback: (() -> Unit)? = null
    /**
     * Refilled in place by buildMediaList while holding a lock on itself, so callers always
     * receive this same list instance.
     */
    val mediaList: MutableList<dm.audiostreamer.MediaMetaData> = ArrayList()

    /**
     * The constructor value is assigned directly, without running this setter.
     */
    var bible: Bible? = bible
        set(c) {
            // Drops the parsed store of the outgoing bible before switching, so it is built and
            // parsed again when that bible is opened again.
            field?.bookStore = null

            field = c

            // A database-based bible is opened through MainActivity as soon as it becomes current.
            if (field?.isDatabaseBased == true) {
                MainActivity.openBible(field!!)
            }
            partCount = field?.parts?.size ?: 0

            // Resetting the cache keys and current objects forces updateCurrentBook to reload from
            // the new bible instead of reusing a book from the previous one.
            cachedBook = -1
            cachedPart = -1
            currentPart = null
            currentBook = null

            clampPosition()
        }

    /**
     * Each listener receives (notify, changed, from) and is called in registration order.
     */
    private val listeners = ArrayList<(Boolean, Boolean, Int) -> Unit>()

    /**
     * Runs before cachedBook and cachedPart are initialised below; their initialisers then
     * reset both to -1 anyway.
     */
    init {
        clampPosition()
    }

    private var cachedBook: Int = -1
    private var cachedPart: Int = -1

    companion object {
        /**
         * getReferenceText picks a list by partIndex (0 uses oldTestamentBooks, 1 uses
         * newTestamentBooks, any other part uses apocryphaBooks) and indexes it with bookIndex.
         */
        private val newTestamentBooks = listOf(
                "Matthew",
                "Mark",
                "Luke",
                "John",
                "Acts",
                "Romans",
                "1 Corinthians",
                "2 Corinthians",
                "Galatians",
                "Ephesians",
                "Philippians",
                "Colossians",
                "1 Thessalonians",
                "2 Thessalonians",
                "1 Timothy",
                "2 Timothy",
                "Titus",
                "Philemon",
                "Hebrews",
                "James",
                "1 Peter",
                "2 Peter",
                "1 John",
                "2 John",
                "3 John",
                "Jude",
                "Revelation"
        )

        private val apocryphaBooks = listOf(
                "1 Esdras",
                "2 Esdras",
                "Tobit",
                "Judith",
                "Book of Esther",
                "1 Maccabees",
                "2 Maccabees",
                "3 Maccabees",
                "Sirach",
                "Prayer of Manasses",
                "Letter of Jeremiah",
                "Susanna",
                "Baruch",
                "Wisdom of Solomon",
                "The Songs of the 3 Holy children",
                "Rest of Daniel",
                "Book of Jubilees",
                "Enoch"
        )

        private val oldTestamentBooks = listOf(
                "Genesis",
                "Exodus",
                "Leviticus",
                "Numbers",
                "Deuteronomy",
                "Joshua",
                "Judges",
                "Ruth",
                "1 Samuel",
                "2 Samuel",
                "1 Kings",
                "2 Kings",
                "1 Chronicles",
                "2 Chronicles",
                "Ezra",
                "Nehemiah",
                "Esther",
                "Job",
                "Psalms",
                "Proverbs",
                "Ecclesiastes",
                "Songs of Solomon",
                "Isaiah",
                "Jeremiah",
                "Lamentations",
                "Ezekiel",
                "Daniel",
                "Hosea",
                "Joel",
                "Amos",
                "Obadiah",
                "Jonah",
                "Micah",
                "Nahum",
                "Habakkuk",
                "Zephaniah",
                "Haggai",
                "Zechariah",
                "Malachi"
        )

        /**
         * The copy shares the bible and position only; listeners, callbacks and autoPlay start
         * fresh.
         */
        fun copyOf(mainNavigator: BibleNavigator)
                : BibleNavigator {
            return BibleNavigator(mainNavigator.bible, mainNavigator.partIndex, mainNavigator.bookIndex, mainNavigator.chapter)
        }

        /**
         * Maps an absolute book index to a group: 0 for indexes 0–38, 1 for 39–65, 2 above that;
         * for example 40 gives 1 and 70 gives 2.
         */
        @JvmStatic
        fun testamentIndex(i: Int) : Int {
            return when {
                (i < 39) -> 0
                (i < 66) -> 1
                else -> 2
            }
        }
    }

    /**
     * An out-of-range index leaves currentPart null rather than throwing; with no bible,
     * currentPart is left as it was.
     */
    private fun loadPart(index: Int) {
        val c = bible ?: return

        currentPart = c.parts.getOrNull(index)
    }

    /**
     * Returns mediaList empty when autoPlay is off or a database-based bible is not loaded yet.
     */
    private fun buildMediaList(): MutableList<dm.audiostreamer.MediaMetaData> {
        synchronized(mediaList) {
            mediaList.clear()

            val c = bible
            if (!autoPlay || (c != null && c.isDatabaseBased && !c.isLoaded)) {
                return mediaList
            }

            // A partIndex at or past partCount is pulled back into range before the book is
            // fetched.
            if (partIndex >= partCount) {
                clampPosition()
            }

            // getCurrentBook can reach updateCurrentBook and re-enter this method on the same
            // thread; this works because JVM monitors are reentrant.
            MediaUtils.buildAudioMediaList(mediaList, getCurrentBook(),
                    bookIndex,
                    bible, partIndex)
            return mediaList
        }
    }

    fun rebuildMedia() {
        buildMediaList()
    }

    /**
     * bookLoadedCallback is not touched here.
     */
    fun clearCallbacks() {
        listeners.clear()
        pendingAction = null
    }

    /**
     * Forces partIndex, bookIndex and chapter into range for the current bible: partIndex into the part
     * list, bookIndex into that part's books, and chapter between 1 and the book's chapter count.
     */
    fun clampPosition() {
        // With no bible or no part list, the position is left unchanged.
        val c = bible ?: return
        val list = c.parts ?: return

        // With 3 parts, a partIndex of 5 becomes 2 and a partIndex of -1 becomes 0.
        if (partIndex < 0) {
            partIndex = 0
        } else if (partIndex >= list.size) {
            partIndex = list.size - 1
        }

        loadPart(partIndex)
        val e = currentPart
        // With no part there is no book to check, so only bookIndex is reset.
        if (e == null) {
            bookIndex = 0
        } else {
            val size = e.books.size
            if (bookIndex < 0) {
                bookIndex = 0
            } else if (bookIndex >= size) {
                bookIndex = size - 1
            }

            // This reloads currentBook only if the part or book differs from the cached pair.
            updateCurrentBook(bookIndex)
        }

        // For a book with 50 chapters, chapter 60 becomes 50; when no book is loaded, only the
        // lower bound of 1 is enforced.
        if (chapter < 1) {
            chapter = 1
        } else if (currentBook != null && chapter > currentBook!!.chapterCount) {
            chapter = currentBook?.chapterCount!!
        }
    }

    fun addListener(listener: (Boolean, Boolean, Int) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Jumps to chapter 1 of the first book in the part; listeners are not notified.
     */
    fun goToPart(partIndex: Int) {
        this.partIndex = partIndex
        bookIndex = 0
        chapter = 1
        clampPosition()
    }

    /**
     * Builds a path of the form root/dirName/partPath/bookDir/file; it returns null if there is no
     * bible or if partIndex or bookIndex falls outside that bible.
     */
    fun getReferenceText(bible: Bible? = this.bible): String? {
        bible ?: return null

        if (partIndex < 0 || partIndex >= bible.parts.size) {
            return null
        }

        if (bookIndex < 0 || bookIndex >= bible.parts[partIndex].books.size) {
            return null
        }

        // External bibles are rooted at their own file path, or at MainActivity.bibleDir when they
        // have none; all other bibles sit under "bibles/".
        var path = if (bible.metadata.isExternal) {
            "${bible.file?.path ?: MainActivity.bibleDir.path}/"
        } else {
            "bibles/"
        }

        path += "${bible.dirName}/"

        path += "${bible.parts[partIndex].path}/"

        // The folder name comes from the fixed list chosen by partIndex, not from the bible's Book
        // objects. The file name is the same book name with the chapter and ".txt" appended before
        // it is passed to Decryptor.decrypt.
        path += "${Decryptor.decrypt(when (partIndex) {
            0 -> oldTestamentBooks
            1 -> newTestamentBooks
            else -> apocryphaBooks
        }[bookIndex])}/"

        path += "${Decryptor.decrypt(when (partIndex) {
            0 -> oldTestamentBooks
            1 -> newTestamentBooks
            else -> apocryphaBooks
        }[bookIndex] + "$chapter.txt")}"

        return path
    }

    /**
     * A missing part triggers clampPosition, which calls back here. An index outside the part's
     * books keeps whatever currentBook was already set.
     */
    private fun updateCurrentBook(index: Int) {
        if (cachedPart != partIndex || cachedBook != index || currentBook == null) {
            val e = currentPart
            if (e == null) {
                clampPosition()
                return
            }

            if (index >= 0 && e.books.size > index) {
                currentBook = e.books.getOrNull(index)
            }

            // Only a successful load records the cache keys, rebuilds the media list and fires the
            // callback.
            if (currentBook != null) {
                cachedPart = partIndex
                cachedBook = index
                buildMediaList()
                bookLoadedCallback?.invoke()
            }
        }
    }

    /**
     * Neither clamps the index nor notifies listeners.
     */
    fun setBookAndReset(bookIndex: Int, reset: Boolean) {
        this.bookIndex = bookIndex
        if (reset) {
            chapter = 1
        }
        updateCurrentBook(this.bookIndex)
    }

    /**
     * Returns null for bibles that are not database-based. Otherwise it creates and parses the
     * bookStore the first time, then picks the book at the absolute index.
     */
    fun toYukuBook(b: Bible): yuku.alkitab.model.Book? {
        return if (!b.isDatabaseBased) {
            null
        } else {
            if (b.bookStore == null) {
                b.bookStore = JavaUtils.createBookStore(b.source!!)
                BibleCacheHolder.parser.parse(b, b.bookStore)
            }

            b.bookStore?.books?.getOrNull(getAbsoluteBookIndex(b))
        }
    }

    /**
     * Depends on a bookStore already existing, for example one created by toYukuBook; without it
     * the result is null.
     */
    fun getVerseData(b: Bible): yuku.alkitab.model.SingleChapterVerses? {
        return if (b.bookStore == null) {
            null
        } else {
            b.bookStore!!.getVerses(toYukuBook(b), chapter)
        }
    }

    /**
     * With a bible argument, this reads the book at the current indexes from that bible with range
     * checks; with null, it returns the navigator's own currentBook.
     */
    fun getBookAt(bible: Bible?): Book? {
        if (currentBook == null) {
            clampPosition()
        }

        return if (bible != null) {
            if (bible.parts.size > partIndex &&
                    bookIndex >= 0 && partIndex >= 0 &&
                    bible.parts[partIndex].books.size > bookIndex) {
                bible.parts[partIndex].books[bookIndex]
            } else {
                null
            }
        } else {
            currentBook
        }
    }

    /**
     * For database bibles whose store's last book id is below 30, 39 is subtracted; a missing
     * store counts as 50, so no shift is applied. For example, an index of 40 with a last id of 27
     * gives 1.
     */
    fun getAbsoluteBookIndex(bible: Bible? = this.bible): Int {
        var index =  bookIndex.toAbsoluteBookIndex(partIndex, bible)
        if (bible != null && bible.isDatabaseBased) {
            val v = bible.bookStore
            val h = v?.lastBook?.bookId ?: 50

            if (h < 30) {
                index -= 39 // skip the 39 Old Testament books
            }
        }

        return index
    }

    /**
     * The copied position is clamped against this navigator's bible, which may differ from the
     * source's bible.
     */
    fun copyFrom(navigator: BibleNavigator, notify: Boolean = false) {
        partIndex = navigator.partIndex
        bookIndex = navigator.bookIndex
        chapter = navigator.chapter

        clampPosition()

        if (notify) {
            notifyListeners(changed = true, from = 0)
        }
    }

    /**
     * Moving past the last chapter goes to chapter 1 of the next book, into the next part, and
     * from the last part back to part 0.
     */
    fun nextChapter() {
        if (currentBook == null) {
            clampPosition()
            updateCurrentBook(bookIndex)
        }

        currentPart ?: return
        currentBook ?: return

        chapter++

        if (chapter > currentBook?.chapterCount!!) {
            bookIndex++

            var i = 0

            // Runs at most three times, so parts with no books are skipped without looping
            // forever. For example, leaving the last book of the last part sets partIndex to 0.
            while (bookIndex >= currentPart!!.books.size && i <= 2) {
                bookIndex = 0
                partIndex++

                if (partIndex >= bible?.parts?.size ?: 0) {
                    partIndex = 0
                }

                loadPart(partIndex)
                i++
            }

            updateCurrentBook(bookIndex)
            chapter = 1
        }

        notifyListeners(changed = true, from = 0)
    }

    /**
     * Mirror of nextChapter: moving before chapter 1 goes to the previous book, crossing parts and
     * wrapping backwards.
     */
    fun previousChapter() {
        if (currentBook == null) {
            clampPosition()
            updateCurrentBook(bookIndex)
        }

        chapter--

        if (chapter < 1) {
            bookIndex--

            var i = 0

            // Steps back to the previous part's last book, wrapping to the final part; capped at
            // three tries like nextChapter.
            while (bookIndex < 0 && i <= 2) {
                partIndex--

                if (partIndex < 0) {
                    partIndex = (bible?.parts?.size ?: 1) - 1
                }

                loadPart(partIndex)
                // An empty part gives -1 here, so the loop continues to the part before it.
                bookIndex = (currentPart?.books?.size ?: 1) - 1
                i++
            }

            updateCurrentBook(bookIndex)
            // Moving backwards lands on the last chapter of the new book.
            chapter = currentBook?.chapterCount ?: 1
        }

        notifyListeners(changed = true, from = 0)
    }

    /**
     * Only fields that actually changed invalidate currentPart or currentBook and trigger a clamp.
     * Listeners are always called, with notify set to false and origin passed through as from.
     */
    fun setPosition(partIndex: Int, bookIndex: Int, chapter: Int, origin: Int = 0) {
        var changed = false
        if (this.partIndex != partIndex) {
            this.partIndex = partIndex
            changed = true
            currentPart = null
        }
        if (this.bookIndex != bookIndex) {
            this.bookIndex = bookIndex
            changed = true
            currentBook = null
        }
        if (this.chapter != chapter) {
            this.chapter = chapter
            changed = true
        }

        if (changed) {
            clampPosition()
        }

        notifyListeners(notify = false, changed = changed, from = origin)
    }

    fun notifyListeners(notify: Boolean = true, changed: Boolean, from: Int) {
        listeners.forEach {
            it.invoke(notify, changed, from)
        }
    }

    /**
     * Ari.encode packs book, chapter and verse into one int; book and chapter default to the
     * current position.
     */
    fun toVerseIndex(book: Int = getAbsoluteBookIndex(), chapter: Int = this.chapter, verse: Int): Int {
        return yuku.alkitab.util.Ari.encode(book, chapter, verse)
    }

    /**
     * Index within its group: 10 stays 10 and 40 becomes 1. Only one offset of 39 is applied, so
     * 70 becomes 31.
     */
    fun toTestamentIndex(i: Int) : Int {
        return if (i < 39) {
            i
        } else {
            i - 39
        }
    }

    /**
     * A negative partIndex means the current part; a non-negative one is looked up directly, with
     * null returned for any index out of range.
     */
    fun getBook(bookIndex: Int, partIndex: Int): Book? {
        return if (partIndex < 0) {
            if (currentPart == null) {
                loadPart(partIndex)
            }

            currentPart?.books?.getOrNull(bookIndex)
        } else {
            bible?.parts?.getOrNull(partIndex)?.books?.getOrNull(bookIndex)
        }
    }

    /**
     * Returns an empty string when there is no bible or an index is invalid; database bibles
     * without a store are parsed first.
     */
    fun getBookName(partIndex: Int, bookIndex: Int): String {
        val c = bible ?: return ""

        if (c.isDatabaseBased) {
            if (c.bookStore == null) {
                BibleCacheHolder.parser.parse(c, JavaUtils.createBookStore(c.source!!))
            }
        }

        val part = c.parts.getOrNull(partIndex)

        return part?.books?.getOrNull(bookIndex)?.name ?: ""
    }

    /**
     * Note: Doesn't call updateCurrentBook
     */
    fun getBookList(): List<Book>? {
        return currentPart?.books
    }

    /**
     * Loads the part lazily from partIndex without clamping it.
     */
    fun getCurrentPart(): Part? {
        if (currentPart == null) {
            loadPart(partIndex)
        }
        return currentPart
    }

    /**
     * Loads the book lazily through updateCurrentBook, which can also rebuild the media list and
     * fire bookLoadedCallback.
     */
    fun getCurrentBook(): Book? {
        if (currentBook == null) {
            updateCurrentBook(bookIndex)
        }

        return currentBook
    }
}
