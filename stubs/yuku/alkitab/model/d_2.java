// Stand-in for yuku.alkitab's verse texts of one chapter: count `a()` and text `a(i)`.
package yuku.alkitab.model;

import java.util.List;

public class d_2 {
    private final List<String> verses;

    public d_2(List<String> verses) {
        this.verses = verses;
    }

    public int a() {
        return verses.size();
    }

    public String a(int i) {
        return verses.get(i);
    }
}
