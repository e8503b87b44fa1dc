package com.sylenia.tripod.api.request;

import android.content.Context;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.tripod.model.ImageInfo;
import com.sylenia.tripod.model.VideoInfo;

/**
 * Media report request: imageInfo for SEND_IMAGE, videoInfo for SEND_VIDEO.
 */
public class BbSendCrashRequest extends AbstractDataRequest {

    public Context context;
    public ImageInfo imageInfo;
    public VideoInfo videoInfo;
}
