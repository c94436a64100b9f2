/*
 * Application-wide state that screens share: a list of image GridItems and a list of video
 * GridItems, each with a count of pages already loaded, plus one analytics tracker. The getters
 * return the live lists, not copies, so any holder sees later additions and removals.
 */
package com.evrolix.nailbook;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class NailbookApp extends Application {
    private ArrayList<GridItem> mVideoList = new ArrayList<>();
    private ArrayList<GridItem> mImageList = new ArrayList<>();
    private int previousVideoPage = 0;
    /**
     * Kept in step by ImagePager after each successful page fetch.
     */
    private int previousImagePage = 0;
    private Tracker mTracker;

    public int getPreviousVideoPage() {
        return previousVideoPage;
    }

    public void setPreviousVideoPage(int previousVideoPage) {
        this.previousVideoPage = previousVideoPage;
    }

    public int getPreviousImagePage() {
        return previousImagePage;
    }

    public void setPreviousImagePage(int previousImagePage) {
        this.previousImagePage = previousImagePage;
    }

    public void addtoVideoList(GridItem video) {
        mVideoList.add(video);
    }

    public ArrayList<GridItem> getmVideoList() {
        return mVideoList;
    }

    public void addtoImageList(GridItem image) {
        mImageList.add(image);
    }

    public ArrayList<GridItem> getmImageList() {
        return mImageList;
    }

    public int getImageListSize() {
        return mImageList.size();
    }
    public int getVideoListSize() {
        return mVideoList.size();
    }

    /*
   Lazily created analytics tracker
    */
    public synchronized Tracker getDefaultTracker() {
        // Because the method is synchronized, concurrent first calls still create only one
        // tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
