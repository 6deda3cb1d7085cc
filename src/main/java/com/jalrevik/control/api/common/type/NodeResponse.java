package com.jalrevik.control.api.common.type;

import java.util.List;

/**
 * One page of a browse or search: the nodes and where the page stands in the whole result.
 */
public interface NodeResponse extends APIResponse {

    List<Node> getNodes();

    void setNodes(List<Node> nodes);

    PagingResponse getPagingResponse();

    void setPagingResponse(PagingResponse pagingResponse);
}
