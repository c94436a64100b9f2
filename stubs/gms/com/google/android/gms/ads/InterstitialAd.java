// Stand-in for Google Play services' InterstitialAd: no ad network is reached. loadAd makes it
// loaded; show() logs and counts the show, unloads it and closes it at once, as a person would.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private AdListener mListener;
    private boolean mLoaded;
    private int mShown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        Log.i("InterstitialAd", "shown " + (++mShown));
        if (mListener != null) {
            mListener.onAdClosed();
        }
    }
}
