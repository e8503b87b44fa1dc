/*
 * Holds an app's display name, version code, version name and package name.
 */
package com.sylenia.tripod.model;

/**
 * Contains application data
 */
public class ApplicationData {
    public String applicationName;

    public int versionCode;

    public String versionName;

    public String packageName;

}
