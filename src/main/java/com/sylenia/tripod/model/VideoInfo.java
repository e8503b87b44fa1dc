/*
 * Extends MediaInfo's app and device snapshot with video and thumbnail URL fields.
 */
package com.sylenia.tripod.model;

import android.content.Context;

/**
 * a container for video details
 */
public class VideoInfo extends MediaInfo {
    public String videoThumbnailUrl;
    public String videoUrl;

    public VideoInfo(Context context) {
        super(context);
    }
}
