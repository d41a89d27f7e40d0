package com.raltetra.bible.util;

/**
 * Gives the font at a position of a font list.
 */
public interface FontDataSource {
    /**
     * The position is an index into the list of fonts this source backs.
     */
    FontStyleView.FontItem getItem(int position);
}
