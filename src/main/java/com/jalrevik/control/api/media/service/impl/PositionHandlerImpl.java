/*
 * Fetches playback position details for a player as a PositionInfo by validating the request,
 * trying the Media service's "GetPositionInfo" through the control API, then falling back locally.
 * validateInputParams rejects calls in cloud mode, invalid users and a blank player UUID, and any
 * error there ends the flow with that response. A null remote result leads to a UPnP lookup when
 * the local capability rating allows "GetPositionInfo", or else to a response holding an
 * insufficient-capability error. The MediaServiceUtil field supplies the control API, the UPnP
 * helper and user validation, and setResourceHandler can replace it.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.PositionInfo;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.PositionHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class PositionHandlerImpl implements PositionHandler {

    private MediaServiceUtil resourceHandler;

    public PositionHandlerImpl(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public PositionInfo getPositionInfo(String username, String password, String playerUUID) {
        PositionInfo resp = validateInputParams(username, password, playerUUID);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID);
            // MEDIA_SERVICE_GET_POSITION_ERROR is handed to the remote call so its failures are
            // reported under the position-specific code.
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "GetPositionInfo", args, PositionInfo.class, ErrorCode.MEDIA_SERVICE_GET_POSITION_ERROR);
            // Only a null remote result reaches this point; the local capability rating then
            // decides between the UPnP lookup and the error branch.
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "GetPositionInfo")) {
                resp = resourceHandler.getUpnpUtil().getPositionInfo(playerUUID);
            } else if (resp == null) {
                // resp is null here, so a fresh PositionInfo is created just to carry the
                // insufficient-capability error.
                resp = TypeFactory.getInstance(PositionInfo.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [GetPositionInfo]");
                resp.addError(error);
            }
        }

        return resp;
    }

    /**
     * Bundles credentials and the player UUID under the key names used by the remote
     * GetPositionInfo call.
     */
    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("PlayerUUID", playerUUID);
        return args;
    }

    /**
     * The cloud-mode check must come first: when it adds an error, user validation and the UUID
     * check are skipped entirely.
     */
    private PositionInfo validateInputParams(String username, String password, String playerUUID) {
        PositionInfo resp = TypeFactory.getInstance(PositionInfo.class);
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "GetPositionInfo");
        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            // Checked regardless of the result of validateUser, so a bad user and a missing UUID
            // both show up in the same response.
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }
        }
        return resp;
    }

    /**
     * Replaces the collaborator used by every later call, including validateUser and the remote
     * and UPnP lookups.
     */
    public void setResourceHandler(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

}
