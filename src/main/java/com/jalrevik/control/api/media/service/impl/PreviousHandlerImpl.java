/*
 * Issues the Previous command to a player and returns an APIResponse that records success or
 * errors. previous validates the request first: cloud mode, user credentials and a non-empty
 * player UUID, in that order, with the cloud check able to skip the rest. If nothing failed, the
 * credentials and UUID go to the Media service's "Previous" method through the control API. A null
 * answer is handled locally: the UPnP helper runs the command when the local capability rating
 * supports "Previous"; otherwise the caller gets an insufficient-capability error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.PreviousHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class PreviousHandlerImpl implements PreviousHandler {

    private MediaServiceUtil resourceHandler;

    public PreviousHandlerImpl(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public APIResponse previous(String username, String password, String playerUUID) {
        APIResponse resp = validateInputParams(username, password, playerUUID);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID);
            // Any non-null response returned here, with or without errors, is the final result;
            // the UPnP path is not tried after it.
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Previous", args, APIResponse.class, ErrorCode.MEDIA_SERVICE_PREVIOUS_ERROR);
            // The method name in the capability check matches the remote call, so both paths are
            // governed by "Previous".
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Previous")) {
                resp = resourceHandler.getUpnpUtil().previous(playerUUID);
            } else if (resp == null) {
                // A fresh APIResponse is needed because resp is null on this branch; it carries
                // only the capability error.
                resp = TypeFactory.getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [Previous]");
                resp.addError(error);
            }
        }

        return resp;
    }

    /**
     * The dictionary mirrors the parameters the remote Previous method expects: credentials plus
     * PlayerUUID.
     */
    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("PlayerUUID", playerUUID);
        return args;
    }

    private APIResponse validateInputParams(String username, String password, String playerUUID) {
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        // A cloud-mode error leaves hasError true, which skips both checks below and stops
        // previous before any command is sent.
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "Previous");

        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            // Runs even when validateUser has already added an error, so both problems reach the
            // caller together.
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }
        }

        return resp;
    }

    /**
     * Swaps the MediaServiceUtil that supplies the control API, UPnP helper and user validation
     * for all later calls.
     */
    public void setResourceHandler(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

}
