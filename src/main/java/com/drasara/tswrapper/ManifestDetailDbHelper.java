package com.drasara.tswrapper;

import android.content.Context;

/**
 * Opens manifest.db for the manifest_detail table; one helper creates both tables.
 */
public class ManifestDetailDbHelper extends ManifestEntryDbHelper {
    public ManifestDetailDbHelper(Context context) {
        // It uses the same name and version as its parent, so both helpers open one file.
        super(context);
    }
}
