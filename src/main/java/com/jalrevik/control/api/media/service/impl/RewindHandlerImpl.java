/*
 * Rewinds a player by a given number of seconds and returns an APIResponse with the outcome.
 * rewind first validates cloud mode, the user, a non-empty player UUID and a seconds value of at
 * least 1, and continues only when none of these added an error. It then sends credentials, UUID
 * and seconds to the Media service's "Rewind" method through the control API. A null answer leads
 * to a local UPnP rewind when the capability rating allows "Rewind", otherwise to an
 * insufficient-capability error. The MediaServiceUtil field, replaceable through
 * setResourceHandler, also supplies the log used for debugging.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.RewindHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class RewindHandlerImpl implements RewindHandler {

    private MediaServiceUtil resourceHandler;

    public RewindHandlerImpl(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public APIResponse rewind(String username, String password, String playerUUID, Long secondsToRewind) {
        APIResponse resp = validateInputParams(username, password, playerUUID, secondsToRewind);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID, secondsToRewind);
            // Any non-null response is final here, even one holding errors; the local rewind
            // happens only on a null return.
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "Rewind", args, APIResponse.class, ErrorCode.MEDIA_SERVICE_REWIND_ERROR);
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "Rewind")) {
                // The same playerUUID and secondsToRewind that passed validation are handed to the
                // UPnP helper.
                resp = resourceHandler.getUpnpUtil().rewind(playerUUID, secondsToRewind);
            } else if (resp == null) {
                // resp is null on this branch, so a new APIResponse is created only to carry the
                // capability error.
                resp = TypeFactory.getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [Rewind]");
                resp.addError(error);
            }
        }

        return resp;
    }

    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID, Long secondsToRewind) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("PlayerUUID", playerUUID);
        // By the time this runs, validation has ensured secondsToRewind is non-null and at least
        // 1.
        args.put("SecondsToRewind", secondsToRewind);
        return args;
    }

    private APIResponse validateInputParams(String username, String password, String playerUUID, Long secondsToRewind) {
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "Rewind");

        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            // Logs the inputs as received, before the checks below, so a null or nonpositive
            // seconds value still appears in the debug output.
            LogUtil.logDebug(resourceHandler.getLog(), "playerUUID: " + playerUUID + ", secondsToRewind: " + secondsToRewind);
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }
            // null, 0 or -3 each add an invalid-argument error while 1 or 30 pass; the null test
            // comes first, so the comparison never unboxes a null Long.
            if (secondsToRewind == null || secondsToRewind < 1) {
                resp.addError(APIUtil.getInvalidArgumentError("The number of seconds to rewind most be a positive number"));
            }
        }

        return resp;
    }

    /**
     * Replaces the collaborator used for the control API, UPnP helper, user validation and logging
     * in later calls.
     */
    public void setResourceHandler(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

}
