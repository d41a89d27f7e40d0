package com.raltetra.bible.filechooser;

import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ActionBarHelper {
    public static void setupActionBar(AppCompatActivity activity, String title, String subtitle) {
        if (title == null) { // null title hides the action bar
            // Called after setContentView, when a window feature can no longer be requested.
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().hide();
        } else {
            // Without a support action bar, the title and subtitle are dropped.
            if (activity.getSupportActionBar() != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(title);
                actionBar.setSubtitle(subtitle);
            }
        }
    }
}
