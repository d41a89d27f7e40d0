// Stand-in for yuku.alkitab's verse address packing: an ari packs a 0-based absolute book index, a
// 1-based chapter and a 1-based verse into one int.
package yuku.alkitab.util;

public class Ari {
    public static int encode(int book, int chapter, int verse) {
        return (book << 16) | (chapter << 8) | verse;
    }

    public static int toBook(int ari) {
        return (ari >> 16) & 0xff;
    }

    public static int toChapter(int ari) {
        return (ari >> 8) & 0xff;
    }

    public static int toVerse(int ari) {
        return ari & 0xff;
    }
}
