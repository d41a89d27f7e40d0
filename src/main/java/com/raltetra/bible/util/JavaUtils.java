package com.raltetra.bible.util;

import com.raltetra.bible.DpUtils;
import com.raltetra.bible.Highlight;
import com.raltetra.bible.model.BibleSource;

import java.util.ArrayList;
import java.util.List;

import yuku.alkitab.model.BibleBookStore;

public class JavaUtils {
    public static BibleBookStore createBookStore(BibleSource source) {
        return new BibleBookStore(source.path);
    }

    /**
     * Reads the highlight ranges of a verse, "start,end,color" triples joined by ";", into out.
     */
    public static void parseHighlights(String col3, ArrayList<Highlight> out, boolean clearFirst) {
        // Without clearFirst, the parsed ranges are added after what out already holds.
        if (clearFirst) out.clear();
        // Null or empty means no highlights, and out is left as it is.
        if (col3 == null || col3.isEmpty()) return;
        for (String triple : col3.split(";")) {
            String[] parts = triple.split(",");
            // A triple with a missing or extra part is skipped, and the rest are still read.
            if (parts.length != 3) continue;
            try {
                // Colours with alpha are negative ints, e.g. -65536, which parseInt reads back; a
                // non-numeric part drops only that triple.
                out.add(new Highlight(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /** The inverse of parseHighlights. */
    public static String formatHighlights(List<Highlight> highlights) {
        // Two ranges give "0,4,-256;10,15,-65536"; an empty list gives "", which parseHighlights
        // reads as none.
        StringBuilder sb = new StringBuilder();
        for (Highlight h : highlights) {
            if (sb.length() > 0) sb.append(';');
            sb.append(h.getStart()).append(',').append(h.getEnd()).append(',').append(h.getColor());
        }
        return sb.toString();
    }

    /** The text without its markup codes and Strong's number markers. */
    public static String removeSpecialCodes(String text, boolean force, Object unused1, Object unused2) {
        // Without force, text holding no '@' is returned unchanged, Strong's markers included;
        // null stays null.
        if (text == null || (!force && text.indexOf('@') < 0)) return text;
        return ColorUtils.trimStrongs(DpUtils.INSTANCE.removeMatches(text, DpUtils.INSTANCE.markupPattern(), ""));
    }
}
