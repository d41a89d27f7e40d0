package com.raltetra.bible.model;

import android.content.Context;

import com.raltetra.bible.TextReader;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * A reading plan: its stored state and its readings, one list of references a day, from the
 * shipped plan file.
 */
public class ReadingPlan {
    public static final String PLAN_FILE = "reading_plans.json";

    public final PlanItem item;
    public final List<List<String>> readings;

    public ReadingPlan(PlanItem item, List<List<String>> readings) {
        this.item = item;
        this.readings = readings;
    }

    /** The key under which a plan's read readings and its completions are stored. */
    public static String progressKey(String planKey) {
        return "rp_" + planKey;
    }

    /** The shipped plans: [{"key", "title", "description", "days": [[reference, ...], ...]}, ...]. */
    public static JSONArray readPlanFile(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(PLAN_FILE)) {
            return new JSONArray(TextReader.INSTANCE.read(in));
        }
    }

    /** A plan's row in the database. startTime <= 0: not started; reminderTime <= 0: no reminder. */
    public static class PlanItem {
        public int id;
        public String planKey;
        public String name;
        public String description;
        public int days;
        public long startTime = -1;
        public long reminderTime;
        public long nextDate = -1;
        /** How many times the plan was finished; kept in the preferences, not in the database. */
        public int completedCount;
    }

    /** The read readings of a plan, by their day-major index over all days. */
    public static class ReadVerses {
        public final Set<Integer> read;

        public ReadVerses(Set<Integer> read) {
            this.read = read;
        }

        public int readCount() {
            return read.size();
        }
    }
}
