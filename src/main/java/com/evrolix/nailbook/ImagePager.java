/*
 * Shows a swipeable full-screen pager over the image list that NailbookApp shares across the app,
 * opening at the position passed in the launching intent. Each page selection drives two side
 * tasks: after enough swipes, an interstitial ad is shown if one has loaded and a stored timestamp
 * allows it, and near the end of the list getMoreImages fetches the next 100-image page and
 * refreshes the adapter. A REFRESH_IMAGE_PAGER broadcast also refreshes the adapter; its receiver
 * is registered in onCreate and released in onDestroy. Pressing back applies the same ad time
 * limit.
 */
package com.evrolix.nailbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

public class ImagePager extends AppCompatActivity {

    /**
     * Set before a fetch starts and cleared when it ends, so swipes during a fetch start no second
     * one.
     */
    private boolean isLoading = false;
    /**
     * Number of 100-image pages already loaded; it starts from the "prevpage" extra, rises by one
     * after each successful fetch, and is copied to the application.
     */
    private int mPreviouspage;
    private String mSortby;
    private String mCategory;
    private String mColor;
    int mSelectedImage;
    private NailbookApp application;
    ImagePagerAdapter mImagePagerAdapter;
    ViewPager mImageViewPager;
    private InterstitialAd mInterstitialAd;
    /**
     * Page selections since the last interstitial; it resets only when an ad actually shows, so
     * past 10 every swipe retries.
     */
    private int counter;
    private BroadcastReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        mSelectedImage = intent.getIntExtra("selected", 0);
        // Callers must pass "sortby", since onPageSelected calls equals on it.
        mSortby = intent.getStringExtra("sortby");
        mCategory = intent.getStringExtra("category");
        mColor = intent.getStringExtra("color");
        mPreviouspage = intent.getIntExtra("prevpage", 0);

        application = (NailbookApp) getApplicationContext();
        application.setPreviousImagePage(mPreviouspage);

        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_IMAGE_PAGER");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The adapter holds the application's list object itself, so this picks up items
                // added to it elsewhere.
                mImagePagerAdapter.notifyDataSetChanged();
            }
        };
        // Paired with the unregister in onDestroy; dropping either side leaks or double-releases
        // the receiver.
        registerReceiver(receiver, filter);

        //Loading AdMob Ad
        AdView mAdView = findViewById(R.id.adViewImage);
        //Testing devices, to receive test ad instead of real ad.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("7422E02858595E55D2834BD5C4F2D7AD")
                .addTestDevice("86C22C0167A697D4B96DFAF61BFFC816")
                .addTestDevice("CA1501B6E7D4FDF0FFE5ADA5F405D180")
                .addTestDevice("9FD8C4A75FED22530A6FF11D05DCC3E7")
                .build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        //set listener so i can request a new ad immediately
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        // Loads the first interstitial; the listener above reloads after each close, so one can be
        // ready next time.
        requestNewInterstitial();

        mImagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), application.getmImageList());
        mImageViewPager = findViewById(R.id.imagepager);
        mImageViewPager.setAdapter(mImagePagerAdapter);
        // false jumps without animation, so the pager opens directly on the chosen image.
        mImageViewPager.setCurrentItem(mSelectedImage, false);
        mImageViewPager.setOffscreenPageLimit(1);
        mImageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                counter++;
                if (counter >= 10) {
                    Date date = new Date(System.currentTimeMillis());
                    SharedPreferences mPrefs = getSharedPreferences("com.evrolix.nailbook", MODE_PRIVATE);
                    // A missing "lastad" reads as 0, so the first ad qualifies. Example: lastad
                    // 1,000,000 and now 1,100,000 gives 1,150,000 < 1,100,000, which is false, so
                    // no ad and the counter keeps its value.
                    if (mInterstitialAd.isLoaded() && mPrefs.getLong("lastad", 0) + 150_000 < date.getTime()) {
                        mInterstitialAd.show();
                        counter = 0;
                        SharedPreferences.Editor edit = mPrefs.edit();
                        //put current time in the preference
                        edit.putLong("lastad", date.getTime());
                        edit.apply();
                    }
                }

                //Load the next page of 100 images when nearing the end of the list
                if (position > mImagePagerAdapter.getCount() - 6 && application.getImageListSize() / 100 != mPreviouspage) {
                    if (!isLoading && !mSortby.equals("Random")) {
                        // Requests page size/100, e.g. 200 images asks for page 2.
                        new getMoreImages(getApplicationContext(), 1, mSortby, mCategory, mColor, (application.getImageListSize() / 100)).execute();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //Analytics
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Image Pager");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Clearing the name keeps later hits from the shared tracker from being tagged with this
        // screen.
        mTracker.setScreenName(null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null check and reset keep the same receiver from being unregistered twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity starts finishing before the ad check below runs.
        super.onBackPressed();

        //Interstitial Ad after pressing back
        Date date = new Date(System.currentTimeMillis());
        SharedPreferences mPrefs = getSharedPreferences("com.evrolix.nailbook", MODE_PRIVATE);
        // Same 150,000 ms gap as on swipes but with no swipe count; the timestamp is saved before
        // show.
        if (mPrefs.getLong("lastad", 0) + 150000 < date.getTime()) {
            if (mInterstitialAd.isLoaded()) {
                SharedPreferences.Editor edit = mPrefs.edit();
                //put current time in the preference
                edit.putLong("lastad", date.getTime());
                edit.apply();
                mInterstitialAd.show();
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("86C22C0167A697D4B96DFAF61BFFC816")
                .addTestDevice("CA1501B6E7D4FDF0FFE5ADA5F405D180")
                .addTestDevice("7422E02858595E55D2834BD5C4F2D7AD")
                .addTestDevice("9FD8C4A75FED22530A6FF11D05DCC3E7")
                .addTestDevice("9FD8C4A75FED22530A6FF11D05DCC3E7")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    /**
     * Wraps the GetItems fetch with this pager's loading flag and page bookkeeping.
     */
    private class getMoreImages extends GetItems {

        public getMoreImages(Context context, int type, String sortby, String category, String color, int currentpage) {
            super(context, type, sortby, category, color, currentpage);
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only 1 counts as success: the adapter is pointed at the application list again and
            // the page count advances. Any other result leaves the count, so a later swipe near
            // the end retries.
            if (result == 1) {
                mImagePagerAdapter.setPagerData(application.getmImageList());
                mImagePagerAdapter.notifyDataSetChanged();
                mPreviouspage += 1;
                application.setPreviousImagePage(mPreviouspage);
                Log.d("PREV", "PREV:" + mPreviouspage);
            }
            // Cleared on every outcome so a failed fetch does not block later ones.
            isLoading = false;
        }
    }
}
