/*
 * Shows a grid of image or video items in pages of 100, loading them into the list held by the
 * application object and filtering them by the color, category and sort choices in three text
 * views. The view is built around a RecyclerGridAdapter, and a getItems task then fetches page 0;
 * scrolling near the end starts a getMoreItems task for the next page. Both tasks set loadingMore
 * while they run, copy the application's list into the adapter when the result is 1, and offer a
 * retry snackbar on failure. A filter choice, a pull-to-refresh or a snackbar retry clears the
 * grid and reloads from page 0.
 */
package com.evrolix.nailbook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RecyclerGridFragment extends Fragment{

    private static final String TAG = RecyclerGridFragment.class.getSimpleName();
    /**
     * Bundle key for the item type; the code treats 1 as images and 2 as videos.
     */
    private static final String ITEMTYPE = "itemtype";

    /**
     * Filled in by the scroll listener each time the scroll state changes, and used only there.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    /**
     * How many items may still lie past the visible ones before the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Starts true, so clicks and scroll loads are blocked until the first task's onPostExecute
     * clears it.
     */
    private boolean loadingMore = true;
    /**
     * Counts the pages appended since the last full load: reset to 0 when page 0 loads, raised by
     * one for each extra page, and copied from the application after a pager returns. The scroll
     * check compares it with itemCount / 100 so the same page is not requested twice.
     */
    private int previousPage;
    private NailbookApp application;

    private int itemType;

    private View view;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private RecyclerGridAdapter mGridAdapter;
    private SwipeRefreshLayout mSrl;

    private TextView mTextViewSelectedCategory;
    private TextView mTextViewSelectedColor;
    private TextView mTextViewSelectedSort;

    private getItems getItems;
    private getMoreItems getMoreItems;
    private Snackbar mSnackbar;

    public static RecyclerGridFragment newInstance(int type) {
        RecyclerGridFragment fragment = new RecyclerGridFragment();
        Bundle args = new Bundle();
        args.putInt(ITEMTYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public RecyclerGridFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments itemType stays 0, which matches neither 1 nor 2, so clicks open
        // nothing and setGridData changes nothing.
        if (getArguments() != null) {
            itemType = getArguments().getInt(ITEMTYPE);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_recycler_grid, container, false);

        application = (NailbookApp) getActivity().getApplication();

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        LinearLayout SelectColor = view.findViewById(R.id.select_color);
        SelectColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("color").show();
            }
        });

        LinearLayout SelectCategory = view.findViewById(R.id.select_category);
        SelectCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("category").show();
            }
        });

        LinearLayout SelectSort = view.findViewById(R.id.select_sort);
        SelectSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("sortby").show();
            }
        });

        mTextViewSelectedCategory = view.findViewById(R.id.selected_category);
        mTextViewSelectedColor = view.findViewById(R.id.selected_color);
        mTextViewSelectedSort = view.findViewById(R.id.selected_sort);


        // Three columns on tablets, two on phones
        int spanCount;
        // A smallest width of 600 dp or more gets three columns; narrower screens get two.
        Configuration config = getContext().getResources().getConfiguration();
        if (config.smallestScreenWidthDp >= 600) {
            spanCount = 3;
        }
        else {
            spanCount = 2;
        }

        mLayoutManager = new GridLayoutManager(getActivity(),spanCount);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts on the application's video list for type 2 and on the image list for
        // every other type.
        mGridAdapter = new RecyclerGridAdapter(getActivity(), itemType == 2 ? application.getmVideoList() : application.getmImageList());
        mRecyclerView.setAdapter(mGridAdapter);

        mRecyclerView.addOnItemTouchListener(
            new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A pager opens only when a network is up and no load task is running.
                    if(isOnline() && !loadingMore) {
                        if (itemType==1) {
                            Intent intent = new Intent(getActivity(), ImagePager.class);
                            // The clicked position, the page counter and the current filter texts
                            // travel as extras; onActivityResult does not check request code 1.
                            intent.putExtra("selected", position); //Selected image
                            intent.putExtra("prevpage", previousPage);
                            intent.putExtra("sortby", mTextViewSelectedSort.getText());
                            intent.putExtra("category", mTextViewSelectedCategory.getText());
                            intent.putExtra("color", mTextViewSelectedColor.getText());
                            startActivityForResult(intent, 1);
                        }
                        if (itemType == 2) {
                            Intent intent = new Intent(getActivity(), VideoPager.class);
                            intent.putExtra("selected", position); //Selected video
                            intent.putExtra("prevpage", previousPage);
                            intent.putExtra("sortby", mTextViewSelectedSort.getText());
                            intent.putExtra("category", mTextViewSelectedCategory.getText());
                            intent.putExtra("color", mTextViewSelectedColor.getText());
                            startActivityForResult(intent, 1);
                        }
                    }
                    else {
                        if(!isOnline()) {
                            Toast.makeText(getContext(), "Please connect to network!", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Log.d(TAG, "onItemClick: ASYNC STILL LOADING!");
                        }
                    }
                }
            })
        );

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The checks run only when the scroll state changes, not on every scroll step.
                visibleItemCount = mRecyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // Load the next page (100 items each) when near the end, unless sorting randomly
                if (!loadingMore
                    && (!mTextViewSelectedSort.getText().toString().equals("Random"))
                    && ((mGridAdapter.getItemCount()/100) != previousPage)
                    && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
                    // The page index is the adapter count divided by 100 using integer division,
                    // so 100 to 199 items request page 1.
                    getMoreItems = new getMoreItems(getContext(), itemType, mTextViewSelectedSort.getText().toString(), mTextViewSelectedCategory.getText().toString(), mTextViewSelectedColor.getText().toString(), (mGridAdapter.getItemCount() / 100));
                    getMoreItems.execute();
               }
            }

        });

        mSrl = view.findViewById(R.id.ImageGridFragmentSwipe);
        mSrl.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh empties the adapter first so the reloaded page 0 replaces
                    // the old rows.
                    mGridAdapter.clearGridData();
                    getItems = new getItems(getContext(), itemType, mTextViewSelectedSort.getText().toString(), mTextViewSelectedCategory.getText().toString(), mTextViewSelectedColor.getText().toString(), 0);
                    getItems.execute();
                }
            }
        );
        mSrl.setColorSchemeResources(
            R.color.primary,
            R.color.primary_dark,
            R.color.accent
        );

        // Starts the first load as soon as the view exists, using the filter texts from the
        // layout.
        getItems = new getItems(getContext(), itemType, mTextViewSelectedSort.getText().toString(), mTextViewSelectedCategory.getText().toString(), mTextViewSelectedColor.getText().toString(), 0);
        getItems.execute();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible is false until the fragment is added and its view is attached, which keeps the
        // adapter from being touched before onCreateView has run.
        if(isVisible()) {
            if (!isVisibleToUser) {
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                }
            }

            // Reloads when the page comes into view with an empty grid and no task running, such
            // as after a failed first load.
            if (isVisibleToUser && (mGridAdapter.getItemCount() == 0) && !loadingMore) {
                getItems = new getItems(getContext(), itemType, mTextViewSelectedSort.getText().toString(), mTextViewSelectedCategory.getText().toString(), mTextViewSelectedColor.getText().toString(), 0);
                getItems.execute();
            }
        }
    }

    /**
     * Shows an endless network snackbar on the stored view; its retry clears the grid and reloads
     * page 0. A null view is caught and logged.
     */
    private void getImagesSnack(){
        try{
            mSnackbar = Snackbar
                .make(view, "Please connect to network!", Snackbar.LENGTH_INDEFINITE)
                .setAction("Try again!", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetGridData();
                    }
                });

            mSnackbar.show();
        } catch (NullPointerException e) {
            Log.d(TAG, "getImagesSnack: " + e);
        }
    }

    /**
     * Like getImagesSnack, but attached to getView(), and its retry fetches the next page again
     * with the same count / 100 index instead of reloading.
     */
    private void getMoreImagesSnack(){
        try{
            mSnackbar = Snackbar
                .make(getView(), "Please connect to network!", Snackbar.LENGTH_INDEFINITE)
                .setAction("Try again!", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSnackbar.dismiss();
                        getMoreItems = new getMoreItems(getContext(), itemType, mTextViewSelectedSort.getText().toString(), mTextViewSelectedCategory.getText().toString(), mTextViewSelectedColor.getText().toString(), (mGridAdapter.getItemCount() / 100));
                        getMoreItems.execute();
                    }
                });
            mSnackbar.show();
        } catch (NullPointerException e) {
            Log.d(TAG, "getImagesSnack: " + e);
        }
    }

    /**
     * Fetches one extra page through GetItems and updates the grid, the page counter and the
     * refresh spinner from the UI-thread callbacks.
     */
    public class getMoreItems extends GetItems {

        public getMoreItems(Context context, int type, String sortby, String category, String color, int current) {
            super(context, type, sortby, category, color, current);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            mSrl.setRefreshing(true);
            loadingMore = true;
            Log.d(TAG, "Loading more images...");
        }
        @Override
        protected void onPostExecute(Integer success) {
            if (success == 1) {
                setGridData();
                previousPage = previousPage + 1;
                Log.d(TAG, "Prevpage: " + previousPage);
                Log.d(TAG, "More Images Loaded...");
                mSrl.setRefreshing(false);
            }
            else {
                mSrl.setRefreshing(false);
                // A snackbar is made when none exists yet, or else only when the page is visible
                // and the last one is no longer shown, so snackbars do not pile up.
                if (mSnackbar == null) {
                    getMoreImagesSnack();
                }
                else {
                    if (getUserVisibleHint()) {
                        if (!mSnackbar.isShown()) {
                            getMoreImagesSnack();
                        }
                    }
                }
                Log.d(TAG, "More image load failed...");
            }
            // Cleared for success and failure alike so clicks and scroll paging start working
            // again.
            loadingMore = false;
        }
    }

    /**
     * Fetches page 0 for the current filters; on success the page counter goes back to 0.
     */
    private class getItems extends GetItems {
        public getItems(Context context, int type, String sortby, String category, String color, int current) {
            super(context, type, sortby, category, color, current);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            mSrl.setRefreshing(true);
            loadingMore = true;
            Log.d(TAG, "Loading Images...");
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {
                setGridData();
                previousPage = 0;
                Log.d(TAG, "Prevpage: " + previousPage);
                mSrl.setRefreshing(false);
                Log.d(TAG, "Images Loaded...");
            }
            else {
                mSrl.setRefreshing(false);
                // Unlike getMoreItems, the failure snackbar appears only while the page is visible
                // to the user.
                if (getUserVisibleHint()) {
                    getImagesSnack();
                }
                Log.d(TAG, "Image load failed...");
            }
            loadingMore = false;
        }
    }

    /**
     * A null active network means no connection; a network that is still connecting counts as
     * online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a pager closes, the adapter rereads the application's list and the page counter is
        // taken from the application for the matching type.
        setGridData();
        if(itemType == 1) {
            previousPage = application.getPreviousImagePage();
        }
        else if (itemType == 2) {
            previousPage = application.getPreviousVideoPage();
        }
        Log.d(TAG,"onActivityResult: ");
    }

    /**
     * Builds a list dialog for "color", "category" or "sortby"; any other string gives a dialog
     * with no title or items. A choice copies the chosen string from the same array resource into
     * its text view and then reloads the grid.
     */
    private AlertDialog showDialog(String filter) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if(filter.equals("color")) {
            builder.setTitle("Select Color");
            builder.setItems(R.array.colors, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mTextViewSelectedColor.setText(getResources().getStringArray(R.array.colors)[item]);
                    resetGridData();
                }
            });
        }
        if(filter.equals("category")) {
            builder.setTitle("Select Category");
            builder.setItems(R.array.categories, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mTextViewSelectedCategory.setText(getResources().getStringArray(R.array.categories)[item]);
                    resetGridData();
                }
            });
        }
        if(filter.equals("sortby")) {
            builder.setTitle("Sort by");
            builder.setItems(R.array.sortby, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mTextViewSelectedSort.setText(getResources().getStringArray(R.array.sortby)[item]);
                    resetGridData();
                }
            });
        }

        return builder.create();
    }

    /**
     * Copies the application's list that matches itemType into the adapter; other types leave it
     * unchanged.
     */
    public void setGridData() {
        if (itemType == 1) {
            mGridAdapter.setGridData(application.getmImageList());
        }
        if (itemType == 2) {
            mGridAdapter.setGridData(application.getmVideoList());
        }
    }

    /**
     * Empties the adapter, then requests page 0 with whatever the three filter texts now hold.
     */
    public void resetGridData() {
        mGridAdapter.clearGridData();
        getItems = new getItems(getContext(), itemType, mTextViewSelectedSort.getText().toString(), mTextViewSelectedCategory.getText().toString(), mTextViewSelectedColor.getText().toString(), 0);
        getItems.execute();
    }
}
