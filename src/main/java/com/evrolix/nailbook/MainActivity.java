/*
 * Builds the launcher's two tabs. A ViewPager's FragmentPagerAdapter makes one
 * RecyclerGridFragment per position, and the TabLayout bound to that pager takes its titles from
 * getPageTitle.
 */
package com.evrolix.nailbook;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: an Images tab and a Videos tab, each a RecyclerGridFragment of that type.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.viewpager);
        // FragmentPagerAdapter sets the visibility hints the grids rely on.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 becomes type 1 (images) and position 1 type 2 (videos), the same
                // numbers GetItems sends as the API's type parameter.
                return RecyclerGridFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // getCount is 2, so only positions 0 and 1 occur; any other position would get the
                // Videos title.
                return getString(position == 0 ? R.string.tab_images : R.string.tab_videos);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
