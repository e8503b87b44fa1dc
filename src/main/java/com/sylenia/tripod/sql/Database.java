package com.sylenia.tripod.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.model.BBDbField;
import com.sylenia.tripod.sql.types.DbField;
import com.sylenia.tripod.sql.types.DbField.FieldType;
import com.sylenia.tripod.sql.types.DbRecord;
import com.sylenia.tripod.sql.types.DbTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Database abstraction layer for SQLite databases
 */
public class Database {
    private static final String TAG = Database.class.getSimpleName();

    public SQLiteDatabase _db = null;

    private String dbPath;
    public boolean isDatabase = false;

    // constructor
    public Database(String path) {
        dbPath = path;
        try {
            if (isSqliteFile(dbPath)) {
                _db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                this.isDatabase = true;
            }
        } catch (Exception e) {
            isDatabase = false; // no, not a database
        }
    }


    // check passed file is really SQLite database
    private boolean isSqliteFile(String filename) {
        boolean bExist = false;
        File f = new File(filename);
        if (f.canRead()) {
            FileReader fr = null;
            try {
                fr = new FileReader(f);
                char[] data = new char[16];
                fr.read(data, 0, 16);
                // First 16 bytes on SQLite database are "SQLite format 3\u0000".
                // We check in the file header to ensure that the file is a SQLite database file.
                if (data[0] == 'S' && data[1] == 'Q' && data[2] == 'L'
                        && data[3] == 'i' && data[4] == 't' && data[5] == 'e'
                        && data[6] == ' ' && data[7] == 'f' && data[8] == 'o'
                        && data[9] == 'r' && data[10] == 'm' && data[11] == 'a'
                        && data[12] == 't' && data[13] == ' ' && data[14] == '3'
                        && data[15] == '\u0000') {
                    bExist = true;
                }
            } catch (FileNotFoundException e) {
                BLog.e(TAG, "testDBFile():: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                BLog.e(TAG, "testDBFile():: " + e.getMessage());
            }
            try {
                fr.close();
            } catch (IOException e) {
                BLog.e(TAG, "testDBFile():: " + e.getMessage());
            }
        }
        return bExist;
    }


    // get list of all DB tables
    public List<DbTable> getTables() {
        ensureOpen();
        Cursor mCursor = _db.rawQuery("select name from sqlite_master where type = 'table' order by name", null);
        List<DbTable> list = new ArrayList<DbTable>();
        list.add(new DbTable("sqlite_master")); // insert builtin SQLite DB master
        while (mCursor.moveToNext()) {
            list.add(new DbTable(mCursor.getString(0)));
        }
        mCursor.close();
        return list;
    }

    private void ensureOpen() {
        if (_db == null) {
            if (this.dbPath != null) {
                try {
                    _db = SQLiteDatabase.openDatabase(this.dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception error) {
                    BLog.e(TAG, "testDB() " + error.getLocalizedMessage().toString());
                }
            } else {
                BLog.e(TAG, "testDB() Error");
            }
        } else if (_db.isOpen() == false) {
            if (this.dbPath != null) {
                try {
                    _db = SQLiteDatabase.openDatabase(this.dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception error) {
                    BLog.e(TAG, "testDB() " + error.getLocalizedMessage().toString());
                }
            } else {
                BLog.e(TAG, "testDB() Error dbPath = null");
            }
        }
    }

    // get table structure headings, based on SQLite's pragma
    public List<String> getTableStructureHeadings(String table) {
        String headings[] = {"id", "name", "type", "notnull", "dflt_value", "pk"};
        return new ArrayList<String>(Arrays.asList(headings));
    }

    // get table structure
    public List<DbRecord> getTableStructure(String table) {
        ensureOpen();
        Cursor mCursor = null;
        String mcSql = "pragma table_info ([" + table + "])";
        List<DbRecord> records = new ArrayList<DbRecord>();
        List<String> tableStructureHeadings = getTableStructureHeadings(table);
        try {
            mCursor = _db.rawQuery(mcSql, null);
            int columnCount = mCursor.getColumnCount();
            while (mCursor.moveToNext()) {
                DbRecord record = new DbRecord();
                List<DbField> fields = new ArrayList<DbField>();
                for (int f = 0; f < columnCount; f++) {
                    DbField field = new DbField();
                    field.setFieldData(mCursor.getString(f));
                    field.setFieldType(FieldType.TEXT);
                    fields.add(field);
                }
                record.setFieldNames(tableStructureHeadings);
                record.setFields(fields);
                records.add(record);
            }
            mCursor.close();
        } catch (Exception error) {
            BLog.e(TAG, "getTableStructure() " + error.getLocalizedMessage().toString());
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return records;
    }

    // get DB table data with WHERE & ORDER
    public List<DbRecord> getTableDataWithWhere(String table, String where, String order, int position, int limit, boolean isView) {
        ensureOpen();
        Cursor mCursor = null;
        String mcSql = "select ";
        if (isView == false) {
            mcSql += "typeof(rowid), rowid as rowid, ";
        }
        where = where.trim().equals("") ? "" : " where " + where + " ";
        List<String> fieldsNames = getFieldsNames(table);
        for (int i = 0; i < fieldsNames.size(); i++) {
            mcSql += "typeof([" + fieldsNames.get(i) + "]), [" + fieldsNames.get(i) + "]";
            if (i < fieldsNames.size() - 1) {
                mcSql += ", ";
            }
        }
        mcSql += " from [" + table + "] " + where + order + "  limit " + limit + " offset " + position;

        List<DbRecord> records = null;
        try {
            mCursor = _db.rawQuery(mcSql, null);
            int columnCount = mCursor.getColumnCount() / 2;
            records = new ArrayList<DbRecord>();
            while (mCursor.moveToNext()) {
                DbRecord record = new DbRecord();
                List<DbField> fields = new ArrayList<DbField>();
                for (int f = 0; f < columnCount; f++) {
                    DbField field = new DbField();
                    try {
                        field.setFieldType(toFieldType(mCursor.getString(f * 2)));
                    } catch (Exception e1) {
                        field.setFieldType(FieldType.UNRESOLVED);
                    }
                    if (field.getFieldType() == FieldType.NULL) {
                        field.setFieldData(""); // no difference between empty or null, so we show empty by default for this  field type
                    } else {
                        if (field.getFieldType() == FieldType.BLOB) {
                            field.setFieldData("BLOB (size: " + mCursor.getBlob(f * 2 + 1).length + ")");
                        } else {
                            if (field.getFieldType() == FieldType.UNRESOLVED) {
                                field.setFieldData("Unknown field");
                            } else {
                                field.setFieldData(mCursor.getString(f * 2 + 1));
                            }
                        }
                    }
                    fields.add(field);
                }
                record.setFields(fields);
                records.add(record);
            }
            mCursor.close();
        } catch (Exception error) {
            BLog.e(TAG, "getTableDataWithWhere() " + error.getLocalizedMessage().toString());
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return records;
    }

    public List<String[]> getTableDataRecordsWithWhere(String table, String where, String order, int position, int limit, boolean isView) {
        ensureOpen();
        Cursor mCursor = null;
        String mcSql = "select ";
        if (isView == false) {
            mcSql += "typeof(rowid), rowid as rowid, ";
        }
        where = where.trim().equals("") ? "" : " where " + where + " ";
        List<String> fieldsNames = getFieldsNames(table);
        for (int i = 0; i < fieldsNames.size(); i++) {
            mcSql += "typeof([" + fieldsNames.get(i) + "]), [" + fieldsNames.get(i) + "]";
            if (i < fieldsNames.size() - 1) {
                mcSql += ", ";
            }
        }
        mcSql += " from [" + table + "] " + where + order + "  limit " + limit + " offset " + position;

        List<String[]> records = null;
        try {
            mCursor = _db.rawQuery(mcSql, null);
            int columnCount = mCursor.getColumnCount() / 2;
            records = new ArrayList<>();
            while (mCursor.moveToNext()) {
                DbRecord record = new DbRecord();
                List<DbField> fields = new ArrayList<>();
                for (int f = 0; f < columnCount; f++) {
                    DbField field = new DbField();
                    try {
                        field.setFieldType(toFieldType(mCursor.getString(f * 2)));
                    } catch (Exception e1) {
                        field.setFieldType(FieldType.UNRESOLVED);
                    }
                    if (field.getFieldType() == FieldType.NULL) {
                        field.setFieldData(""); // no difference between empty or null, so we show empty by default for this  field type
                    } else {
                        if (field.getFieldType() == FieldType.BLOB) {
                            field.setFieldData("BLOB (size: " + mCursor.getBlob(f * 2 + 1).length + ")");
                        } else {
                            if (field.getFieldType() == FieldType.UNRESOLVED) {
                                field.setFieldData("Unknown field");
                            } else {
                                field.setFieldData(mCursor.getString(f * 2 + 1));
                            }
                        }
                    }
                    fields.add(field);
                }
                record.setFields(fields);
                records.add(record.getValues());
            }
            mCursor.close();
        } catch (Exception error) {
            BLog.e(TAG, "getTableDataWithWhere() " + error.getLocalizedMessage().toString());
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return records;
    }

    // get DB table data
    public List<DbRecord> getTableData(String table, int position, String order, int limit, boolean isView) {
        Cursor mCursor = null;
        String mcSql = "select ";
        if (isView == false) {
            mcSql += "typeof(rowid), rowid as rowid, ";
        }
        List<String> fieldsNames = getFieldsNames(table);
        for (int i = 0; i < fieldsNames.size(); i++) {
            mcSql += "typeof([" + fieldsNames.get(i) + "]), [" + fieldsNames.get(i) + "]";
            if (i < fieldsNames.size() - 1) {
                mcSql += ", ";
            }
        }
        mcSql += " from [" + table + "] " + order + "  limit " + limit + " offset " + position;
        mCursor = _db.rawQuery(mcSql, null);

        int columnCount = mCursor.getColumnCount() / 2;
        List<DbRecord> records = new ArrayList<DbRecord>();
        while (mCursor.moveToNext()) {
            DbRecord record = new DbRecord();
            List<DbField> fields = new ArrayList<DbField>();
            for (int f = 0; f < columnCount; f++) {
                DbField field = new DbField();
                try {
                    field.setFieldType(toFieldType(mCursor.getString(f * 2)));
                } catch (Exception e1) {
                    field.setFieldType(FieldType.UNRESOLVED);
                }
                if (field.getFieldType() == FieldType.NULL) {
                    field.setFieldData(""); // no difference between empty or null, so we show empty by default for this  field type
                } else {
                    if (field.getFieldType() == FieldType.BLOB) {
                        field.setFieldData("BLOB (size: " + mCursor.getBlob(f * 2 + 1).length + ")");
                    } else {
                        if (field.getFieldType() == FieldType.UNRESOLVED) {
                            field.setFieldData("Unknown field");
                        } else {
                            field.setFieldData(mCursor.getString(f * 2 + 1));
                        }
                    }
                }
                fields.add(field);
            }
            record.setFields(fields);
            records.add(record);
        }
        mCursor.close();
        return records;
    }

    public List<String> getFieldsNames(String table) {
        ensureOpen();
        String mcSql = "pragma table_info([" + table + "])";
        Cursor mCursor = _db.rawQuery(mcSql, null);

        List<String> names = new ArrayList<String>();
        while (mCursor.moveToNext()) {
            names.add(mCursor.getString(1));
        }
        mCursor.close();
        return names;
    }

    public List<BBDbField> getFields(String table) {
        ensureOpen();
        String mcSql = "pragma table_info([" + table + "])";
        Cursor mCursor = _db.rawQuery(mcSql, null);

        List<BBDbField> names = new ArrayList<BBDbField>();
        names.add(new BBDbField("_id"));
        while (mCursor.moveToNext()) {
            names.add(new BBDbField(mCursor.getString(1)));
        }
        mCursor.close();
        return names;
    }

    // simple parse function, to be good we need more complex version
    private FieldType toFieldType(String sType) {
        if (sType.equalsIgnoreCase("TEXT")) {
            return FieldType.TEXT;
        } else {
            if (sType.equalsIgnoreCase("INTEGER")) {
                return FieldType.INTEGER;
            } else {
                if (sType.equalsIgnoreCase("REAL")) {
                    return FieldType.REAL;
                } else {
                    if (sType.equalsIgnoreCase("BLOB")) {
                        return FieldType.BLOB;
                    } else {
                        if (sType.equalsIgnoreCase("NULL")) {
                            return FieldType.NULL;
                        } else {
                            return FieldType.UNRESOLVED;
                        }
                    }
                }
            }
        }
    }
}
