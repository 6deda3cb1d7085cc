/*
 * Serves the Media service's Browse call. Input is checked first. The request is then forwarded as
 * a named-argument table to a master node through the control API. Only a null reply is answered
 * on this node: if the local capability rating permits Browse, the media server's content
 * directory is looked up and the UPnP helper does the browse, and otherwise an insufficient-rating
 * error is returned. Every failure is reported as an error added to the returned NodeResponse.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.BrowseHandler;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

public class BrowseHandlerImpl implements BrowseHandler{

	/**
	 * Supplies the control API, the UPnP helper and the user checks. It is dereferenced on every
	 * call, so it must be set before browse runs.
	 */
	private MediaServiceUtil resourceHandler;

	public BrowseHandlerImpl(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;
		
	}
	
	@Override
	public NodeResponse browse(String username, String password, String mediaServerUUID,
	                           String nodeId) {
		// Short form: all properties ("*"), starting at index 0, requesting 30 entries, with no
		// sort order.
		return browse(username,password,mediaServerUUID,nodeId,"*",new Long(0),new Long(30),"");
	}


	@Override
	public NodeResponse browse(String username, String password, String mediaServerUUID,
	                           String objectId, String filter, Long startIndex, Long requestedCount,
	                           String sortCriteria) {

        NodeResponse resp = validateInputParams(username, password, mediaServerUUID,
                                                objectId, filter, startIndex, requestedCount,
                                                sortCriteria);
        // A response with validation errors is returned as it is, and nothing is forwarded or
        // browsed.
        if (!resp.hasError()) {
            Dictionary<String ,Object> args = getMethodArgumentsAsDictionary(username, password, mediaServerUUID, objectId, filter,
                    startIndex, requestedCount, sortCriteria);
            // A null reply is the signal for local handling below. A non-null reply, even one
            // carrying errors, is returned unchanged.
            resp = resourceHandler.getControlAPI()
                            .invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Browse", args, NodeResponse.class, ErrorCode.MEDIA_SERVICE_BROWSE_ERROR);
            if(resp==null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Browse")){
                resp = TypeFactory.getInstance(NodeResponse.class);
                UPnPService service = HandlerUtil.getUPnPService(this.resourceHandler
                        ,username,password, "urn:upnp-org:serviceId:ContentDirectory", mediaServerUUID);
                if(service != null){
                    // The service lookup only confirms that the server can be found. The browse
                    // itself receives the filter and sort values as passed, not the defaults
                    // written into the forwarded arguments.
                    resp = this.resourceHandler.getUpnpUtil().browse(mediaServerUUID, objectId, filter, startIndex, requestedCount, sortCriteria);
                }
                else{
                    resp.addError(APIUtil.getInvalidArgumentError("The submitted media server "+mediaServerUUID+" could not be found. Is the server still alive?"));
                }
            }
            else if ( resp == null){
                resp = TypeFactory.getInstance(NodeResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(),ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(),
                		"Local Device capability rating insufficient for the method requested [Browse]");					
				resp.addError(error);
            }
        }
        return resp;
    }
	
	 /**
	  * Hashtable rejects null values, so blank optional strings are defaulted: a null filter with
	  * sort "+dc:title" gives Filter "*" and SortCriteria "+dc:title". The required values were
	  * already checked by validateInputParams.
	  */
	 private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String mediaServerUUID,
			String objectId, String filter, Long startIndex, Long requestedCount, String sortCriteria) {
		 Dictionary<String ,Object> args = new Hashtable<String, Object>();
		 HandlerUtil.addUsernameAndPassword(args, username, password);
		 args.put("MediaServerUUID",mediaServerUUID);
		 args.put("ObjectID",objectId);
		 args.put("Filter", !APIUtil.hasValue(filter) ? "*" : filter);
		 args.put("StartingIndex",startIndex);
		 args.put("RequestedCount",requestedCount);
		 args.put("SortCriteria",!APIUtil.hasValue(sortCriteria) ? "" : sortCriteria);
		return args;
	}

	/**
	 * Collects every problem instead of stopping at the first. A blank objectId together with a
	 * null requestedCount yields both errors, plus any from the user check. Filter and
	 * sortCriteria are optional and are not checked.
	 */
	private NodeResponse validateInputParams(String username, String password, String mediaServerUUID,
            String objectId, String filter, Long startIndex, Long requestedCount,
            String sortCriteria) {
        NodeResponse resp = TypeFactory.getInstance(NodeResponse.class);
        HandlerUtil.validateUser(resourceHandler, username, password, resp);
        if(!APIUtil.hasValue(mediaServerUUID)){
            resp.addError(APIUtil.getInvalidArgumentError("You must submit a mediaServerUUID"));
        }
        if(!APIUtil.hasValue(objectId)){
            resp.addError(APIUtil.getInvalidArgumentError("You must submit a objectId"));
        }
        if(startIndex==null){
            resp.addError(APIUtil.getInvalidArgumentError("You must submit a start index"));
        }
        if(requestedCount==null){
            resp.addError(APIUtil.getInvalidArgumentError("You must submit how many items you want. requestedCount was null"));
        }
        return resp;
    }

    @Override
    public void setResourceHandler(MediaServiceUtil resourceHandler) {
		this.resourceHandler = resourceHandler;

	}

}
