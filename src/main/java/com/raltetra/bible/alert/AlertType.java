/*
 * Holds two shared static string values, one for ring and one for vibrate.
 */
package com.raltetra.bible.alert;

public final class AlertType {

    public static String RING = "ring";
    public static String VIBRATE = "vibrate";
}
