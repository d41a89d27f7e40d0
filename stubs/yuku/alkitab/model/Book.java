// Stand-in for yuku.alkitab's book model: name, short name and 0-based book id.
package yuku.alkitab.model;

public class Book {
    public String name;
    public String shortName;
    public int bookId;
}
