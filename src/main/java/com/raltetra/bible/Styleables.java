package com.raltetra.bible;

import et.tigrinya.tigrigna.bible.R;

/** Attribute sets of the app's own views. */
public final class Styleables {
    /** PlayPauseView: 0 showCircle. */
    public static final int[] PlayPause = R.styleable.PlayPause;
}
