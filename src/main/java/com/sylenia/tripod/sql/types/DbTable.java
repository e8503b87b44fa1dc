package com.sylenia.tripod.sql.types;

/**
 * A table of a database, by name.
 */
public class DbTable {
    private String name;

    public DbTable(String name) {
        this.name = name;
    }
}
