package com.sylenia.tripod.api.result;

/**
 * The API's answer to a key check.
 */
public class BackboneValidResult {

    public boolean valid;
    public String message;
}
