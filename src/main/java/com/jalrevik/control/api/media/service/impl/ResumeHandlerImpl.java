/*
 * Resumes playback on a player and reports the outcome in an APIResponse. resume runs
 * validateInputParams and stops at the first response that holds an error. Otherwise it sends the
 * credentials and player UUID to the Media service's "Resume" method through the control API. If
 * that returns null, the local UPnP helper resumes the player when the local capability rating
 * permits "Resume"; failing that, a response with an insufficient-capability error is returned.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.ResumeHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class ResumeHandlerImpl implements ResumeHandler {

    /**
     * Source of the control API, UPnP helper and user validation used throughout resume.
     */
    private MediaServiceUtil resourceHandler;

    public ResumeHandlerImpl(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public APIResponse resume(String username, String password, String playerUUID) {
        APIResponse resp = validateInputParams(username, password, playerUUID);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID);
            // A non-null response, even one with errors, ends the call here; only a null return
            // leads to the local choices below.
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Resume", args, APIResponse.class, ErrorCode.MEDIA_SERVICE_RESUME_ERROR);
            // The capability rating decides whether the local device may perform "Resume" itself.
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Resume")) {
                resp = resourceHandler.getUpnpUtil().resume(playerUUID);
            } else if (resp == null) {
                // resp is null on this branch, so a new APIResponse is made solely to carry the
                // insufficient-capability error.
                resp = TypeFactory.getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [Resume]");
                resp.addError(error);
            }
        }

        return resp;
    }

    /**
     * Credentials and PlayerUUID are placed under the keys read by the remote Resume method.
     */
    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("PlayerUUID", playerUUID);
        return args;
    }

    private APIResponse validateInputParams(String username, String password, String playerUUID) {
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        // In cloud mode this adds an error and the remaining checks are skipped.
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "Resume");
        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            // Evaluated even if validateUser already failed, so both errors can be reported at
            // once.
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }
        }
        return resp;
    }

}
