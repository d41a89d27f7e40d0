// Stand-in for yuku.alkitab's verse texts of one chapter: count `getVerseCount()` and text `getVerse(i)`.
package yuku.alkitab.model;

import java.util.List;

public class SingleChapterVerses {
    private final List<String> verses;

    public SingleChapterVerses(List<String> verses) {
        this.verses = verses;
    }

    public int getVerseCount() {
        return verses.size();
    }

    public String getVerse(int i) {
        return verses.get(i);
    }
}
