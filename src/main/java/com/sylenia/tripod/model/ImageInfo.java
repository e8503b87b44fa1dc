package com.sylenia.tripod.model;

import android.content.Context;

/**
 * a container for image details
 */
public class ImageInfo extends MediaInfo {
    public String imageUrl;

    /**
     * Gets all app and device details that the MediaInfo context constructor collects.
     */
    public ImageInfo(Context context) {
        super(context);
    }
}
