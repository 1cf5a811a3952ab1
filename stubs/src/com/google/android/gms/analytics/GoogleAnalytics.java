// Stand-in for Google Analytics: its trackers write their hits to the log (tag GAv4).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(int configResId) {
        // The config resource is ignored; Google Analytics reads the tracker's settings from it.
        return new Tracker();
    }
}
