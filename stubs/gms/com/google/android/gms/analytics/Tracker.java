// Stand-in for Google Analytics' Tracker: send logs the hit with the screen name set at that moment.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", hit + " screen=" + mScreenName);
    }
}
