// Stand-in for the reader of yuku.alkitab's version files (.yes/.zbl). No reader for that format is
// served, so this store holds no books: store-backed versions list but have no text to read.
package yuku.alkitab.model;

import java.util.ArrayList;
import java.util.List;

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

    public d_2 getVerses(Book book, int chapter) {
        return null;
    }

    public String loadVerseText(Book book, int chapter, int verse) {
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
