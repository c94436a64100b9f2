/*
 * Supplies the image pager with a new ImageFragment for each position, built from that GridItem's
 * content and thumbnail strings plus type 1. The list is kept by reference, not copied, so items
 * added to it appear once notifyDataSetChanged or setPagerData is called; positions must lie
 * within its size.
 */
package com.evrolix.nailbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<GridItem> mPagerData;

    public ImagePagerAdapter(FragmentManager fm, ArrayList<GridItem> data) {
        super(fm);
        mPagerData = data;
        notifyDataSetChanged();
    }

    public void setPagerData(ArrayList<GridItem> gridData) {
        mPagerData = gridData;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ImageFragment();
        GridItem item = mPagerData.get(position);
        Bundle args = new Bundle();
        args.putString("content", item.getContent());
        args.putString("thumbnail", item.getThumbnail());
        args.putInt("type", 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mPagerData.size();
    }
}
