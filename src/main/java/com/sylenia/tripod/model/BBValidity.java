/*
 * Gson maps each field to a JSON key of the same name, and platform defaults to ANDROID.
 */
package com.sylenia.tripod.model;

import com.google.gson.annotations.SerializedName;

public class BBValidity {

    @SerializedName("key")
    public String key;

    @SerializedName("identifier")
    public String identifier;

    @SerializedName("platform")
    public String platform = "ANDROID";

}
