/*
 * Holds a manifest_entry column name, kept as its nullable column.
 */
package com.drasara.tswrapper;

public final class ManifestEntryContract {
    public static abstract class ManifestEntry {
        public static final String COLUMN_NAME_NULLABLE = "md5";
    }
}
