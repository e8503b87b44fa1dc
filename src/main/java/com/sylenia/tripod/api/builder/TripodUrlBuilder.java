package com.sylenia.tripod.api.builder;

/**
 * Addresses of the Tripod API. The base address is read from the system property
 * tripod.api.url, so a run or a test can point the tool at another server.
 */
public class TripodUrlBuilder {

    private static final String BASE_URL = "https://www.vendor.example";

    private static String getBaseUrl() {
        return System.getProperty("tripod.api.url", BASE_URL);
    }

    /**
     * Key check: answers a BackboneValidResult.
     */
    public static String getValidateKeyUrl() {
        return getBaseUrl() + "/api/validate";
    }

    /**
     * Crash reports sent by UnCaughtException.
     */
    public static String getSendCrashUrl() {
        return getBaseUrl() + "/api/crash";
    }

    /**
     * Image and video reports: answers a CrashResult.
     */
    public static String getSendMediaUrl() {
        return getBaseUrl() + "/api/media";
    }
}
