package com.sylenia.tripod.api.base.result;

/**
 * The outcome of a request given to a BBOnRequestListener.
 */
public class BBDataResult<T> {

    public boolean successful;
    public T entity;
}
