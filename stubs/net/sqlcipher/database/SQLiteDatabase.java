/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library cannot
 * load here, so this wraps Android's own SQLite database and keeps only the members the app calls.
 * Passwords and keys are accepted and unused: the files are plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    private static final Pattern ATTACH_KEY = Pattern.compile("\\s+key\\s+'[^']*'", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile("^\\s*select\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile("^CREATE (UNIQUE INDEX|TABLE|INDEX|VIEW|TRIGGER) ");

    private final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: Android's SQLite is already there. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
                                                      android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    /**
     * Runs one statement. The KEY clause of an ATTACH is dropped, and sqlcipher_export('db') copies
     * the schema and rows of main into the attached database db, as SQLCipher does.
     */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
        } else {
            db.execSQL(ATTACH_KEY.matcher(sql).replaceFirst(""));
        }
    }

    private void exportTo(String schema) {
        List<String> tables = new ArrayList<String>();
        List<String> creates = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END", null);
        try {
            while (c.moveToNext()) {
                if ("table".equals(c.getString(0))) {
                    tables.add(c.getString(1));
                }
                creates.add(CREATE.matcher(c.getString(2)).replaceFirst("CREATE $1 " + schema + "."));
            }
        } finally {
            c.close();
        }
        for (String create : creates) {
            db.execSQL(create);
        }
        for (String table : tables) {
            db.execSQL("INSERT INTO " + schema + ".\"" + table + "\" SELECT * FROM main.\"" + table + "\"");
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
