package com.sylenia.tripod.sql.types;

/**
 * One value of a record, as text, with the SQLite type it had.
 */
public class DbField {

    public enum FieldType {
        TEXT, INTEGER, REAL, BLOB, NULL, UNRESOLVED
    }

    private String fieldData;
    private FieldType fieldType;

    public void setFieldData(String fieldData) {
        this.fieldData = fieldData;
    }

    public String getFieldData() {
        return fieldData;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }
}
