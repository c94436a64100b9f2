package com.evrolix.nailbook;

/**
 * One image or video from the image API: the full image's or the video's URL, and its thumbnail's.
 */
public class GridItem {
    private String content;
    private String thumbnail;

    public GridItem(String content, String thumbnail) {
        this.content = content;
        this.thumbnail = thumbnail;
    }

    public String getContent() {
        return content;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
