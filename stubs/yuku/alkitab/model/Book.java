// Stand-in for yuku.alkitab's book model: name, short name `g` and 0-based book id `h`.
package yuku.alkitab.model;

public class Book {
    public String name;
    public String g;
    public int h;
}
