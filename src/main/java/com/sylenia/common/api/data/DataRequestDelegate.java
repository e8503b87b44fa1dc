package com.sylenia.common.api.data;

/**
 * Performs a request over the API. Called on a background thread.
 */
public interface DataRequestDelegate {

    DataResult<?> execute(AbstractDataRequest request);
}
