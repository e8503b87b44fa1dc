package com.sylenia.common.api.data;

/**
 * A request to the API: the data to send, the delegate that sends it and the kind of request.
 */
public abstract class AbstractDataRequest {

    public Object requestData;

    public DataRequestDelegate requestDelegate;

    public Enum<?> requestType;
}
