/*
 * Binds a list of GridItems to a RecyclerView grid, inflating video_grid_item for each cell and
 * loading the item's thumbnail into it with Picasso.
 */
package com.evrolix.nailbook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerGridAdapter extends RecyclerView.Adapter<RecyclerGridAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<GridItem> mGridData;

    public RecyclerGridAdapter(Context context, ArrayList<GridItem> griddata) {
        this.mContext = context;
        this.mGridData = griddata;
    }

    /**
     * Updates grid data and refresh grid items.
     */
    public void setGridData(ArrayList<GridItem> gridData) {
        // Keeps the passed list by reference.
        this.mGridData = gridData;
        notifyDataSetChanged();
    }
    public void clearGridData() {
        // Empties the list object itself, not a copy, so anything else holding that list also sees
        // it emptied.
        this.mGridData.clear();
        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_grid_item, viewGroup, false);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        GridItem item = mGridData.get(position);
        // fit() scales to the ImageView's bounds, and the placeholder shows while the image loads,
        // including in recycled cells.
        Picasso.with(mContext).load(item.getThumbnail()).fit().placeholder(R.drawable.placeholder).into(viewHolder.imgThumbnail);
    }

    @Override
    public int getItemCount() {
        return mGridData.size();
    }

    /**
     * View holder class
     */
    class ViewHolder extends RecyclerView.ViewHolder  {
        public ImageView imgThumbnail;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder so binding skips repeated view lookups.
            imgThumbnail = itemView.findViewById(R.id.grid_item_image);
        }


    }
}
