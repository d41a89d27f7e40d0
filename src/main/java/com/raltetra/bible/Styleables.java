package com.raltetra.bible;

import et.tigrinya.tigrigna.bible.R;

/** Attribute sets of the app's own views. */
public final class Styleables {
    /** PlayPauseView's attributes. */
    public static final int[] PlayPause = R.styleable.PlayPause;
    /**
     * Index of showCircle inside the PlayPause array, for TypedArray lookups.
     */
    public static final int PlayPause_showCircle = R.styleable.PlayPause_showCircle;
}
