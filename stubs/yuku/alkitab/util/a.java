// Stand-in for the yuku.alkitab verse address packing (obfuscated name `a`): an ari packs a
// 0-based absolute book index, a 1-based chapter and a 1-based verse into one int.
package yuku.alkitab.util;

public class a {
    public static int a(int book, int chapter, int verse) {
        return (book << 16) | (chapter << 8) | verse;
    }

    /** Book of an ari. */
    public static int a(int ari) {
        return (ari >> 16) & 0xff;
    }

    /** Chapter of an ari. */
    public static int c(int ari) {
        return (ari >> 8) & 0xff;
    }

    /** Verse of an ari. */
    public static int d(int ari) {
        return ari & 0xff;
    }
}
