/*
 * Reports what search criteria a media server supports, returning them in a SearchCapabilities
 * object. Unlike the player handlers, it is keyed by a media server UUID rather than a player
 * UUID. getSearchCapabilities validates cloud mode, the user and that UUID, and proceeds only if
 * no error was recorded. It then asks the Media service's "GetSearchCapabilities" method through
 * the control API. On a null answer it queries the UPnP helper when the local capability rating
 * allows the method, or else returns a response with an insufficient-capability error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.SearchCapabilities;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.SearchCapabilitiesHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class SearchCapabilitiesHandlerImpl implements SearchCapabilitiesHandler {

    /**
     * Provides the control API, the UPnP helper and user validation for every step of the lookup.
     */
    private MediaServiceUtil resourceHandler;

    public SearchCapabilitiesHandlerImpl(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public SearchCapabilities getSearchCapabilities(String username, String password, String mediaServerUUID) {
        SearchCapabilities resp = validateInputParams(username, password, mediaServerUUID);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, mediaServerUUID);
            // A non-null response is returned as is, errors included; the local choices below
            // apply only when this returns null.
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "GetSearchCapabilities", args, SearchCapabilities.class, ErrorCode.MEDIA_SERVICE_GET_SEARCH_CAPABILITIES_ERROR);
            // The capability rating gate uses the same method name as the remote call.
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "GetSearchCapabilities")) {
                resp = resourceHandler.getUpnpUtil().getSearchCapabilities(mediaServerUUID);
            } else if (resp == null) {
                // A fresh SearchCapabilities is created because resp is null here; it carries only
                // the capability error.
                resp = TypeFactory.getInstance(SearchCapabilities.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [GetSearchCapabilities]");
                resp.addError(error);
            }
        }

        return resp;
    }

    /**
     * The server UUID goes under "MediaServerUUID", the key the remote method reads, next to the
     * credentials.
     */
    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String mediaServerUUID) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("MediaServerUUID", mediaServerUUID);
        return args;
    }

    private SearchCapabilities validateInputParams(String username, String password, String mediaServerUUID) {
        SearchCapabilities resp = TypeFactory.getInstance(SearchCapabilities.class);
        // A cloud-mode error makes hasError true, which skips user and UUID checks and stops the
        // lookup.
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "GetSearchCapabilities");

        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            // Checked even if validateUser already added an error, so the caller may see both
            // problems together.
            if (!APIUtil.hasValue(mediaServerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a media server UUID"));
            }
        }

        return resp;
    }

}
