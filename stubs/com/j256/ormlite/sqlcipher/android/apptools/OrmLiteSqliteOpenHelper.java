/*
 * Stand-in for the SQLCipher flavour of ORMLite's OrmLiteSqliteOpenHelper. SQLCipher's native code
 * cannot load here, so this hands on to Android's own SQLite through ormlite-android's
 * OrmLiteSqliteOpenHelper and AndroidConnectionSource. The password is accepted and unused.
 */
package com.j256.ormlite.sqlcipher.android.apptools;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.io.InputStream;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class OrmLiteSqliteOpenHelper {

    private final Helper helper;

    protected AndroidConnectionSource connectionSource;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName,
                                   android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                   int databaseVersion, InputStream configStream, String password) {
        helper = new Helper(context, databaseName, factory, databaseVersion, configStream);
        connectionSource = (AndroidConnectionSource) helper.getConnectionSource();
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return helper.getDao(clazz);
    }

    /**
     * Each call wraps the Android database in a new SQLiteDatabase object, so two calls give
     * different objects. SQLCipher's helper instead keeps its open database and hands the same one
     * back while it stays open. getWritableDatabase does the same, as do the wrappers passed to
     * onCreate and onUpgrade.
     */
    public SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(helper.getReadableDatabase());
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    public void close() {
        helper.close();
    }

    private class Helper extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper {

        Helper(Context context, String databaseName, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
               int databaseVersion, InputStream configStream) {
            super(context, databaseName, factory, databaseVersion, configStream);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase database, ConnectionSource connectionSource) {
            OrmLiteSqliteOpenHelper.this.onCreate(new SQLiteDatabase(database), connectionSource);
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase database, ConnectionSource connectionSource,
                              int oldVersion, int newVersion) {
            OrmLiteSqliteOpenHelper.this.onUpgrade(new SQLiteDatabase(database), connectionSource, oldVersion, newVersion);
        }
    }
}
