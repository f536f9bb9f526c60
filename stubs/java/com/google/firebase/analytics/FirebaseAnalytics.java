// Stand-in for Firebase Analytics: no analytics service runs here, so each event is written to
// the log (tag "FirebaseAnalytics") instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public static class Param {
        public static final String CONTENT = "content";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String SELECT_CONTENT = "select_content";
    }
}
