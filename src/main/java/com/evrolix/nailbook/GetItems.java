package com.evrolix.nailbook;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one page of 100 items of one type (1 images, 2 videos) from the image API, with the
 * grid's filters, into the matching NailbookApp list. Returns 1 when the page was read, even a
 * short or empty one, and 0 when the API can't be reached or its answer can't be read.
 */
public class GetItems extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = GetItems.class.getSimpleName();

    private NailbookApp application;
    private int mType;
    private String mUrl;

    public GetItems(Context context, int type, String sortby, String category, String color, int currentpage) {
        application = (NailbookApp) context.getApplicationContext();
        mType = type;
        mUrl = Uri.parse(context.getString(R.string.api_url)).buildUpon()
                .appendPath("items")
                .appendQueryParameter("type", String.valueOf(type))
                .appendQueryParameter("sortby", sortby)
                .appendQueryParameter("category", category)
                .appendQueryParameter("color", color)
                .appendQueryParameter("page", String.valueOf(currentpage))
                .build().toString();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        StringBuilder body = new StringBuilder();
        final ArrayList<GridItem> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(mUrl).openStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            JSONArray array = new JSONArray(body.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new GridItem(item.getString("content"), item.getString("thumbnail")));
            }
        } catch (IOException | JSONException e) {
            Log.d(TAG, "doInBackground: " + e);
            return 0;
        }
        // Added on the main thread once the whole page was read, ahead of onPostExecute: a failed
        // page leaves the list as it was, and no adapter sees it change between two layouts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GridItem item : items) {
                    if (mType == 1) {
                        application.addtoImageList(item);
                    }
                    else {
                        application.addtoVideoList(item);
                    }
                }
            }
        });
        return 1;
    }
}
