// Stand-in for the reader of yuku.alkitab's version files (.yes/.zbl). No reader for that format is
// served, so this store holds no books: store-backed versions list but have no text to read.
package yuku.alkitab.model;

import java.util.ArrayList;
import java.util.List;

import yuku.alkitab.util.Ari;

public class BibleBookStore {
    public final String path;
    private final List<Book> books = new ArrayList<>();

    public BibleBookStore(String path) {
        this.path = path;
    }

    public List<Book> getBooks() {
        return books;
    }

    public Book getLastBook() {
        return books.isEmpty() ? null : books.get(books.size() - 1);
    }

    public SingleChapterVerses getVerses(Book book, int chapter) {
        return null;
    }

    public String loadVerseText(Book book, int chapter, int verse) {
        return null;
    }

    /** The text of the verse at an ari, (book << 16) | (chapter << 8) | verse. */
    public String getVerseText(int ari) {
        for (Book book : books) {
            if (book.bookId == Ari.toBook(ari)) return loadVerseText(book, Ari.toChapter(ari), Ari.toVerse(ari));
        }
        return null;
    }

    /** The footnote stored under a key, (ari << 8) | footnote number. */
    public FootnoteEntry get(int key) {
        return null;
    }

    public void clear() {
        books.clear();
    }
}
