package com.sylenia.tripod.model;

/**
 * A database column with its name and type
 */
public class BBDbField {
    public String name;
    public String type;

    /**
     * Every field built here is typed TEXT; assign type afterwards for other columns.
     */
    public BBDbField(String name) {
        this.name = name;
        this.type = "TEXT";
    }
}
