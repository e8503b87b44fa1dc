package com.sylenia.tripod.api.base.builders;

import com.sylenia.tripod.api.base.result.BBDataResult;

/**
 * Callbacks of a request: started, answered, failed.
 */
public interface BBOnRequestListener {

    <T> void onRequestStart();

    <T> void onRequestResult(BBDataResult<T> result);

    <T> void onRequestFail(String error);
}
