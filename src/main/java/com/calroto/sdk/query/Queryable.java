package com.calroto.sdk.query;

import android.net.Uri;

/**
 * Interface definition for objects that can be filtered/sorted using {@link Query}s.
 */
public interface Queryable {
    /**
     * Fields available on this model.  Each field defines attributes like whether it is
     * filterable, sortable and indexed.
     */
    public interface Property {
        /**
         * These report what a query may do with a field. The model enums derive them from one flag
         * mask.
         */
        boolean isFilterable();
        boolean isSortable();
        boolean isIndexed();
    }

    /**
     * Get the Uri for this Queryable instance.
     *
     * @return Uri for this Queryable instance
     */
    Uri getUri();
}
