// Stand-in for yuku.alkitab's footnote entry: its text `a`.
package yuku.alkitab.model;

public class FootnoteEntry {
    public String a;
}
