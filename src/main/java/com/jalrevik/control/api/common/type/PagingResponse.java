package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * Where a page of a browse or search stands in the whole result.
 */
public interface PagingResponse extends Serializable {

    /**
     * @return the number of matches of the whole browse or search (the content directory's TotalMatches)
     */
    long getMaxNumberOfItems();
}
