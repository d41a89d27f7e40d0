// Stand-in for yuku.alkitab's footnote entry: its content.
package yuku.alkitab.model;

public class FootnoteEntry {
    public String content;
}
