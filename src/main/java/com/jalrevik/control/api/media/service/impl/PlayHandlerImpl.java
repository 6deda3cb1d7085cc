/*
 * Handles a play request by checking the caller and arguments, packing them into a dictionary and
 * asking the control API to run Play on the master. When that call returns null, the media plays
 * through the UPnP utility on this device if the local capability rating allows Play. Otherwise
 * the response carries a capability-rating error. Validation errors are returned without any call
 * being made.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.PlayHandler;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

public class PlayHandlerImpl implements PlayHandler {

    private MediaServiceUtil resourceHandler;

    public PlayHandlerImpl(MediaServiceUtil resourceHandler) {
        super();
        this.resourceHandler = resourceHandler;
    }


    @Override
    public APIResponse play(String username, String password, String playerUUID, String resourceURI, String metadata) {

        // Any error here, including cloud mode, skips both the master call and local playback, and
        // the caller gets the validation response with all its errors.
        APIResponse resp = validateInputParams(username, password, playerUUID, resourceURI, metadata);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID, resourceURI, metadata);
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Play",
                    args, APIResponse.class, ErrorCode.MEDIA_SERVICE_PLAY_ERROR);
            // A null from the master call is the only way into local playback, and only when
            // PermissionsUtil accepts Play for the local capability rating.
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Play")) {
                // Play on local device.
                resp = resourceHandler.getUpnpUtil().play(playerUUID, resourceURI, metadata);
            } else if (resp == null) {
                resp = TypeFactory.getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [Play]");
                resp.addError(error);
            }
        }

        return resp;
    }

    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID, String resourceURI, String metadata) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);        
        args.put("PlayerUUID", playerUUID);
        args.put("ResourceURI", resourceURI);
        // Hashtable rejects null values, so metadata that APIUtil.hasValue rejects is sent as an
        // empty string instead.
        args.put("Metadata", !APIUtil.hasValue(metadata) ? "" : metadata);
        return args;
    }

    private APIResponse validateInputParams(String username, String password, String playerUUID, String resourceURI, String metadata) {
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);

        // The cloud-mode check runs first; if it adds an error, the user and argument checks are
        // skipped.
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "Play");

        if (!resp.hasError()) {
            // validate user
            HandlerUtil.validateUser(resourceHandler, username, password, resp);

            // validate player id.
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }

            // validate resource url
            if (!APIUtil.hasValue(resourceURI)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a resource Url"));
            } else {
                try {
                    // The URL is built only to see whether it parses; the exception message goes
                    // into the invalid-argument error.
                    new URL(resourceURI);
                } catch (Exception e) {
                    resp.addError(APIUtil.getInvalidArgumentError("Invalid resource url submitted. Message was: " + e.getMessage()));
                }
            }
        }
        return resp;
    }


    public void setResourceHandler(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

}
