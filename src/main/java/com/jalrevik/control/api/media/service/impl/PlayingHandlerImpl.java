/*
 * Answers whether a given player is currently playing, returning a PlayingResponse that holds
 * either the result or the errors collected along the way. isPlaying first builds a response
 * through validateInputParams and continues only if that response has no error. It then packs the
 * credentials and player UUID with getMethodArgumentsAsDictionary and forwards "IsPlaying" to the
 * Media service through the control API. When that call returns null, the handler answers locally
 * through the UPnP helper if the local capability rating permits the method; otherwise it returns
 * a fresh response carrying an insufficient-capability error.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.PlayingHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class PlayingHandlerImpl implements PlayingHandler {

    /**
     * Supplies the control API, the UPnP helper and user validation, so every step of isPlaying
     * goes through it.
     */
    private MediaServiceUtil resourceHandler;

    public PlayingHandlerImpl(MediaServiceUtil resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public PlayingResponse isPlaying(String username, String password, String playerUUID) {
        PlayingResponse resp = validateInputParams(username, password, playerUUID);
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID);
            // A non-null result is returned unchanged, even one that carries errors; the local
            // paths below are tried only when this call returns null.
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media", "IsPlaying", args, PlayingResponse.class, ErrorCode.MEDIA_SERVICE_IS_PLAYING_ERROR);
            // The name checked against the capability rating is the same "IsPlaying" sent
            // remotely, so both paths stand for the same operation.
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(), "IsPlaying")) {
                resp = resourceHandler.getUpnpUtil().isPlaying(playerUUID);
            } else if (resp == null) {
                resp = TypeFactory.getInstance(PlayingResponse.class);
                // Built from the shared insufficient-capability code and description, with a
                // message that names the method refused.
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(), ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested [IsPlaying]");
                resp.addError(error);
            }
        }

        return resp;
    }

    /**
     * Username and password travel in the same dictionary as the player UUID, under the key names
     * the remote Media service reads.
     */
    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("PlayerUUID", playerUUID);
        return args;
    }

    /**
     * Returns a new response whose error list decides whether isPlaying goes on; the cloud-mode
     * check runs first, and user and UUID are checked only when it adds nothing.
     */
    private PlayingResponse validateInputParams(String username, String password, String playerUUID) {
        PlayingResponse resp = TypeFactory.getInstance(PlayingResponse.class);
        HandlerUtil.addErrorIfRunningInCloudMode(resp, "IsPlaying");
        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            // This runs even after validateUser has recorded a failure, so one response can carry
            // both a credential error and a missing-UUID error.
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }
        }
        return resp;
    }

}
