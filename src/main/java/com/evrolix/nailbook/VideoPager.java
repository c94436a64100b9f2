/*
 * Pages through the app-wide video list one video per page, starting at the intent's selected
 * index, with the filters and the last fetched API page taken from the intent. Selecting a page
 * near the end starts a getMoreVideos fetch of the next API page. isLoading, set in onPreExecute
 * and cleared in onPostExecute, keeps fetches one at a time. A successful fetch refreshes the
 * adapter and advances mPreviouspage, which is mirrored into NailbookApp.
 */
package com.evrolix.nailbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Swipes through the app-wide video list from the chosen video and fetches the next 100 videos
 * when the user nears the end; a tap on a page opens the video.
 */
public class VideoPager extends AppCompatActivity {

    /**
     * Only read and written on the main thread, by the page listener and getMoreVideos' callbacks.
     */
    private boolean isLoading = false;
    /**
     * Number of the last API page already in the list, 0 while only the first 100 videos are held;
     * every change is copied into NailbookApp.
     */
    private int mPreviouspage;
    private String mSortby;
    private String mCategory;
    private String mColor;
    private NailbookApp application;
    ImagePagerAdapter mVideoPagerAdapter;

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
        mSortby = intent.getStringExtra("sortby");
        mCategory = intent.getStringExtra("category");
        mColor = intent.getStringExtra("color");
        mPreviouspage = intent.getIntExtra("prevpage", 0);

        application = (NailbookApp) getApplicationContext();
        application.setPreviousVideoPage(mPreviouspage);

        // The image pages with type 2, so each page shows a video's thumbnail and opens it on a tap.
        mVideoPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), application.getmVideoList()) {
            @Override
            public Fragment getItem(int position) {
                // The base adapter must already have given the fragment an arguments bundle; a
                // null bundle would throw here.
                Fragment fragment = super.getItem(position);
                fragment.getArguments().putInt("type", 2);
                return fragment;
            }
        };
        ViewPager videoViewPager = findViewById(R.id.imagepager);
        videoViewPager.setAdapter(mVideoPagerAdapter);
        // The selection is made without animation and before the listener is attached, so landing
        // on the chosen video never starts a fetch by itself.
        videoViewPager.setCurrentItem(intent.getIntExtra("selected", 0), false);
        videoViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //Load the next page of 100 videos when nearing the end of the list
                if (position > mVideoPagerAdapter.getCount() - 6 && application.getVideoListSize() / 100 != mPreviouspage
                        && !isLoading && !mSortby.equals("Random")) {
                    // Example: with 100 videos and mPreviouspage 0, selecting position 95 (above
                    // 100 - 6 = 94) asks for page 1, since 100/100 = 1 differs from 0.
                    new getMoreVideos(getApplicationContext(), 2, mSortby, mCategory, mColor, (application.getVideoListSize() / 100)).execute();
                }
            }
        });
    }

    private class getMoreVideos extends GetItems {

        public getMoreVideos(Context context, int type, String sortby, String category, String color, int currentpage) {
            super(context, type, sortby, category, color, currentpage);
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed fetch (0) only clears isLoading, so the next selection near the end asks
            // for the same page again.
            if (result == 1) {
                mVideoPagerAdapter.notifyDataSetChanged();
                // After a full page, size/100 runs one ahead of mPreviouspage and paging goes on.
                // After a short or empty page they are equal and paging stops; for example 130
                // videos gives 130/100 = 1 with mPreviouspage 1.
                mPreviouspage += 1;
                application.setPreviousVideoPage(mPreviouspage);
            }
            isLoading = false;
        }
    }
}
