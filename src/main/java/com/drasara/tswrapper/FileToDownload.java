package com.drasara.tswrapper;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A manifest entry queued for download, with the values its row held in the DB when it was queued.
 */
public class FileToDownload {
    public JSONObject entry;
    public ContentValues storedVals;
    /**
     * False when the entry had no row in the DB at the time it was queued.
     */
    public boolean entryInDB;

    public FileToDownload(JSONObject entry, ContentValues storedVals, boolean entryInDB) {
        this.entry = entry;
        this.storedVals = storedVals;
        this.entryInDB = entryInDB;
    }
}
