/*
 * Holds a manifest_detail column name, kept as its nullable column.
 */
package com.drasara.tswrapper;

public final class ManifestDetailContract {
    public static abstract class ManifestDetail {
        public static final String COLUMN_NAME_NULLABLE = "last_updated_ISO";
    }
}
