package com.jalrevik.android.app.service.net.source.sort;

/**
 * Pairs one SORT_FIELD with one SORT_ORDER. There are no setters, so the values passed to the
 * constructor stay fixed. Null is accepted for either.
 */
public final class SortClause {

    //enums

    public enum SORT_FIELD {

        TITLE_ORDER,

        SIZE_ORDER,

        GENRE_ORDER,

        ARTIST_ORDER,

        ALBUM_ORDER
    }

    public enum SORT_ORDER {

        ASC,

        DESC
    }

    //members

    private SORT_FIELD sortField;

    private SORT_ORDER sortOrder;

    //constructors

    public SortClause(SORT_FIELD sortField, SORT_ORDER sortOrder) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    //accessor methods

    /**
     * Getter for the sort field.
     *
     * @return the sort field
     */

    public SORT_FIELD getSortField() {
        return sortField;
    }

    /**
     * Getter for the sort order.
     *
     * @return the sort order
     */

    public SORT_ORDER getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        // Example: TITLE_ORDER with ASC gives "[sortField=TITLE_ORDER,sortOrder=ASC]".
        return "[sortField=" + sortField + "," + "sortOrder=" + sortOrder + "]";
    }
}
