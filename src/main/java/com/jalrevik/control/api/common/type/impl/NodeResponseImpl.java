/*
 * A page of nodes with its paging details, on top of the inherited errors.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.PagingResponse;

import java.util.ArrayList;
import java.util.List;

public class NodeResponseImpl extends APIResponseImpl implements NodeResponse {

    private static final long serialVersionUID = 1L;

    private List<Node> nodes = new ArrayList<Node>();
    /**
     * Null until setPagingResponse is called, so callers must check it before asking for the total
     * count.
     */
    private PagingResponse pagingResponse;

    @Override
    public List<Node> getNodes() {
        return nodes;
    }

    @Override
    public void setNodes(List<Node> nodes) {
        // Stores the given list itself, null included, unlike setErrors, which copies.
        this.nodes = nodes;
    }

    @Override
    public PagingResponse getPagingResponse() {
        return pagingResponse;
    }

    @Override
    public void setPagingResponse(PagingResponse pagingResponse) {
        this.pagingResponse = pagingResponse;
    }
}
