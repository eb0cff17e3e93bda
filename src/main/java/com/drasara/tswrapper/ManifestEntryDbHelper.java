/*
 * Opens the SQLite database manifest.db at version 1. On first open it creates the per-file
 * manifest_entry table and the manifest_detail table, which holds the manifest's base URL, version
 * and dates.
 */
package com.drasara.tswrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens manifest.db, which holds both the manifest_entry and the manifest_detail table.
 */
public class ManifestEntryDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "manifest.db";

    public ManifestEntryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE manifest_entry (_id INTEGER PRIMARY KEY, name TEXT, size INTEGER, "
                + "bundle_keys TEXT, last_updated INTEGER, last_updated_ISO TEXT, md5 TEXT)");
        db.execSQL("CREATE TABLE manifest_detail (_id INTEGER PRIMARY KEY, base_url TEXT, "
                + "manifest_version TEXT, last_updated INTEGER, last_updated_ISO TEXT)");
    }

    /**
     * Version 1 is the only schema, so there is nothing to migrate; raising DATABASE_VERSION would
     * call this empty method and leave the old tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
