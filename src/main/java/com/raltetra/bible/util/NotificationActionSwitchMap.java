/*
 * Builds two lookup tables that turn a download notification action type into a small case number
 * for switch statements: one table for single-download actions and one for all-download actions.
 */
package com.raltetra.bible.util;

import com.tonyodev.fetch2.DownloadNotification;

// Case indices for switches over notification actions on a single download and on all downloads.
public final class NotificationActionSwitchMap {
    /**
     * Indexed by ordinal and sized to the number of action types; any type not assigned below
     * stays 0.
     */
    public static final int[] SINGLE_ACTIONS = new int[DownloadNotification.ActionType.values().length];
    public static final int[] ALL_ACTIONS;

    static {
        // For example, SINGLE_ACTIONS[CANCEL.ordinal()] gives 1, while any "_ALL" type gives 0 in
        // this table.
        SINGLE_ACTIONS[DownloadNotification.ActionType.CANCEL.ordinal()] = 1;
        SINGLE_ACTIONS[DownloadNotification.ActionType.DELETE.ordinal()] = 2;
        SINGLE_ACTIONS[DownloadNotification.ActionType.RESUME.ordinal()] = 3;
        SINGLE_ACTIONS[DownloadNotification.ActionType.PAUSE.ordinal()] = 4;
        SINGLE_ACTIONS[DownloadNotification.ActionType.RETRY.ordinal()] = 5;
        // Numbered 1 to 5 in the same order as the single-action table, so the matching single and
        // all actions share a case number.
        ALL_ACTIONS = new int[DownloadNotification.ActionType.values().length];
        ALL_ACTIONS[DownloadNotification.ActionType.CANCEL_ALL.ordinal()] = 1;
        ALL_ACTIONS[DownloadNotification.ActionType.DELETE_ALL.ordinal()] = 2;
        ALL_ACTIONS[DownloadNotification.ActionType.RESUME_ALL.ordinal()] = 3;
        ALL_ACTIONS[DownloadNotification.ActionType.PAUSE_ALL.ordinal()] = 4;
        ALL_ACTIONS[DownloadNotification.ActionType.RETRY_ALL.ordinal()] = 5;
    }
}
