package com.sylenia.tripod.api.result;

/**
 * The API's answer to a crash or media report.
 */
public class CrashResult {

    public String id;
    public String status;
}
