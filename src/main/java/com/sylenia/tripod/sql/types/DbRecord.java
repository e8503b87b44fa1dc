package com.sylenia.tripod.sql.types;

import java.util.List;

/**
 * One row of a table: its fields, and for structure rows the names of the columns.
 */
public class DbRecord {
    private List<String> fieldNames;
    private List<DbField> fields;

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setFields(List<DbField> fields) {
        this.fields = fields;
    }

    /**
     * The fields' data in field order.
     */
    public String[] getValues() {
        String[] values = new String[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = fields.get(i).getFieldData();
        }
        return values;
    }
}
