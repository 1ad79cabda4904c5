/*
 * Reads and writes small app-state values in the "app_state" shared preferences file: coach-mark
 * state, filter view types, contest flags and states, a button state string and a server ETag.
 * Every accessor goes through getPrefs. The coach-mark state is loaded from it once and then held
 * in a static field for the rest of the process.
 */
package com.raltaria.animator.videocreator.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltaria.animator.videocreator.App;

import java.util.HashSet;
import java.util.Set;

public final class AppState {

    /**
     * Null until the first getCoachMarkState call. After that the same object is returned, so
     * later edits to the stored coach-mark keys are not seen through it.
     */
    private static CoachMarkState instance;

    /**
     * Looked up again on each call rather than cached, unlike the preferences in UserSettings.
     */
    public static SharedPreferences getPrefs() {
        return App.getAppContext().getSharedPreferences(
                "app_state", Context.MODE_MULTI_PROCESS);
    }

    public static CoachMarkState getCoachMarkState() {

        if (instance == null) {
            instance = new CoachMarkState();

            SharedPreferences prefs = getPrefs();

            instance.coachMarksEnabled = prefs
                    .getBoolean("coach_marks_show_enabled", true);

            // The set returned by SharedPreferences must not be modified, so its contents are
            // copied into a new HashSet. A missing key leaves the field null rather than an empty
            // set.
            Set<String> coachMarksShown = prefs
                    .getStringSet("coach_marks_shown", null);
            if (coachMarksShown != null) {
                instance.coachMarksShown = new HashSet<>();
                instance.coachMarksShown.addAll(coachMarksShown);
            } else {
                instance.coachMarksShown = null;
            }
        }

        return instance;
    }

    public static int getProjectsFilterViewType(int defaultValue) {
        return getPrefs().getInt("projects_filter_view_type", 0);
    }

    public static int getMoviesFilterViewType(int defaultValue) {
        return getPrefs().getInt("movies_filter_view_type", 0);
    }

    public static void setContestPopupShown(String tag) {
        SharedPreferences prefs = getPrefs();

        SharedPreferences.Editor e = prefs.edit();
        // The tag is appended to a fixed prefix, so tag "home" writes the key "show_contest_home".
        // apply saves asynchronously.
        e.putBoolean("show_contest_" + tag, true);
        e.apply();
    }

    public static void setContestState(String contest, int state) {
        SharedPreferences prefs = getPrefs();

        SharedPreferences.Editor e = prefs.edit();
        // Contest "spring" is stored under "contest_spring_state". getContestState reads the same
        // key and yields 0 when it is unset.
        e.putInt("contest_" + contest + "_state", state);
        e.apply();
    }

    public static int getContestState(String contest) {
        SharedPreferences prefs = getPrefs();
        return prefs.getInt("contest_" + contest + "_state", 0);
    }

    public static void setButtonState(String str){

        SharedPreferences prefs = getPrefs();

        SharedPreferences.Editor e = prefs.edit();
        e.putString("button_state_stringy", str);
        e.apply();
    }

    public static String getServerEtag() {
        return getPrefs().getString("server_etag", null);
    }

    public static final class CoachMarkState {
        public boolean coachMarksEnabled;

        public Set<String> coachMarksShown;

        private CoachMarkState() {
        }
    }
}
