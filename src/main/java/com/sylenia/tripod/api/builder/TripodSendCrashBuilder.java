/*
 * Turns a media report into a POST to the media address: the request type picks whether the video
 * or the image details become the JSON body, and the answer is parsed as a CrashResult.
 */
package com.sylenia.tripod.api.builder;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.api.request.BbSendCrashRequest;
import com.sylenia.tripod.api.result.CrashResult;

/**
 * Sends the details of an uploaded image or video (a BbSendCrashRequest) to the API.
 */
public class TripodSendCrashBuilder extends TripodBaseBuilder {

    public enum TripodCrashRequestType {
        SEND_IMAGE, SEND_VIDEO
    }

    @Override
    public DataResult<?> execute(AbstractDataRequest request) {
        // This cast sits outside post's try block, so a request of any other class throws
        // ClassCastException out of execute.
        BbSendCrashRequest crashRequest = (BbSendCrashRequest) request;
        // Only SEND_VIDEO selects videoInfo; SEND_IMAGE, a null type or any other enum sends
        // imageInfo.
        Object mediaInfo = request.requestType == TripodCrashRequestType.SEND_VIDEO
                ? crashRequest.videoInfo : crashRequest.imageInfo;
        return post(TripodUrlBuilder.getSendMediaUrl(), mediaInfo, CrashResult.class);
    }
}
