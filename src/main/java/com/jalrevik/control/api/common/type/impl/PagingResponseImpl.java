/*
 * The paging details of one page: the starting index, the number returned, the total number of
 * matches and the count asked for.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.PagingResponse;

public class PagingResponseImpl implements PagingResponse {

    private static final long serialVersionUID = 1L;

    private long startingIndex;
    private long numberReturned;
    private long maxNumberOfItems;
    private long requestedCount;

    /**
     * Leaves all four counts at 0.
     */
    public PagingResponseImpl() {
    }

    /**
     * All four parameters are long, so swapping two still compiles; for example, (20, 10, 57, 10)
     * is the page starting at index 20 that returned 10 of 57 matches with 10 asked for.
     */
    public PagingResponseImpl(long startingIndex, long numberReturned, long maxNumberOfItems, long requestedCount) {
        this.startingIndex = startingIndex;
        this.numberReturned = numberReturned;
        this.maxNumberOfItems = maxNumberOfItems;
        this.requestedCount = requestedCount;
    }

    @Override
    public long getMaxNumberOfItems() {
        // Only the total is exposed through the interface; the other three values show only in
        // toString.
        return maxNumberOfItems;
    }

    @Override
    public String toString() {
        return "PagingResponseImpl [startingIndex=" + startingIndex + ", numberReturned=" + numberReturned
                + ", maxNumberOfItems=" + maxNumberOfItems + ", requestedCount=" + requestedCount + "]";
    }
}
