// Stand-in for Google Analytics' Tracker: a hit is logged (tag GAv4) with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "hit " + params + " screen=" + screenName);
    }
}
