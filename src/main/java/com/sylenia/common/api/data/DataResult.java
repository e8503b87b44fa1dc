package com.sylenia.common.api.data;

/**
 * The outcome of a request; entity stays null when the request failed or was refused.
 */
public class DataResult<T> {

    public T entity;
}
