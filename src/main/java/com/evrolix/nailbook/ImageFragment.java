/*
 * Builds one pager page as a single ImageView from its argument bundle. Picasso loads the content
 * URL for type 1 or the thumbnail URL otherwise, showing the placeholder until it arrives. Type 2
 * pages also get a tap that hands the content URL to whichever app handles ACTION_VIEW.
 */
package com.evrolix.nailbook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * One pager page: type 1 shows the full image; type 2 shows a video's thumbnail, and a tap opens
 * the video.
 */
public class ImageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = (ImageView) inflater.inflate(R.layout.fragment_image, container, false);
        final String content = getArguments().getString("content");
        int type = getArguments().getInt("type");
        // Any type other than 1 loads the thumbnail, so a bundle without a type (getInt gives 0)
        // shows the thumbnail but gets no tap.
        Picasso.with(getContext()).load(type == 1 ? content : getArguments().getString("thumbnail")).placeholder(R.drawable.placeholder).into(image);
        if (type == 2) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content)));
                }
            });
        }
        return image;
    }
}
