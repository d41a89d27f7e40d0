// Stand-in for yuku.alkitab's growable int list.
package yuku.alkitab.util;

import java.util.Arrays;

public class IntArrayList {
    private int[] items;
    private int size;

    public IntArrayList() {
        this(16);
    }

    public IntArrayList(int capacity) {
        items = new int[Math.max(capacity, 1)];
    }

    /** Adds a value. */
    public void add(int value) {
        if (size == items.length) items = Arrays.copyOf(items, size * 2);
        items[size++] = value;
    }

    /** Value at an index. */
    public int get(int index) {
        if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
        return items[index];
    }

    /** Size. */
    public int size() {
        return size;
    }

    /** A copy of the values. */
    public int[] toArray() {
        return Arrays.copyOf(items, size);
    }

    /** Clears the list. */
    public void clear() {
        size = 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
