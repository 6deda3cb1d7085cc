/*
 * Keeps HTTP callback subscriptions to player events and delivers events to them. Subscribe and
 * unsubscribe first validate, then forward the call to the master through the control API. Only
 * when that returns null and the local capability rating allows the method do they act on this
 * device, through the UPnP utility and the shared listeners set. Subscribing records a
 * PlayerSubscriptionInfo with the sids returned by UPnP, and unsubscribing removes it and drops
 * UPnP subscriptions that no remaining record for that player still uses. As a PlayerEventListener
 * registered in setResourceHandler, it hands each matching event to an HttpPlayerEventNotifier and
 * unsubscribes any callback that times out or fails.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.MediaServiceUtil;
import com.jalrevik.control.api.media.service.PlayerSubscriptionHandler;
import com.jalrevik.control.api.media.service.impl.upnp.InvalidArgumentException;
import com.jalrevik.control.api.media.service.impl.upnp.PlayerEventListener;
import com.jalrevik.upnp.ClientSubscriptionException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlayerSubscriptionHandlerImpl implements PlayerSubscriptionHandler, PlayerEventListener {

    private MediaServiceUtil resourceHandler;
    /**
     * Lets the shutdown hook's anonymous Thread refer to this handler, since this inside the hook
     * is the Thread.
     */
    private PlayerSubscriptionHandlerImpl instance = this;
    /**
     * Records are matched by PlayerSubscriptionInfo.equals, which ignores sids, so a probe without
     * sids finds a stored record. Iteration still needs an explicit lock on the set, because the
     * synchronized wrapper only guards single calls.
     */
    private Set<PlayerSubscriptionInfo> listeners = Collections.synchronizedSet(new HashSet<PlayerSubscriptionInfo>());
    /**
     * Runs the notifier tasks submitted by executeTask and is shut down by the hook.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public PlayerSubscriptionHandlerImpl() {

        // At JVM exit the hook removes this handler from the UPnP utility and stops running
        // notifiers, but only when a resource handler and its device tracker are set.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {

                if (resourceHandler != null && resourceHandler.getDeviceTracker() != null) {
                    resourceHandler.getUpnpUtil().removePlayerEventListener(instance);
                    executor.shutdownNow();
                }
            }
        });
    }

    @Override
    public APIResponse subscribeToPlayerEvents(String username, String password, String playerUUID, String[] serviceIds,
            String calbackUrl) {

        // The method name is passed so a cloud-mode error names the operation that was refused.
        APIResponse resp = validateInputParams(username, password, playerUUID, serviceIds, calbackUrl,
                "SubscribeToPlayerEvents");
        if (!resp.hasError()) {

            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID, serviceIds, calbackUrl);
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
                    "SubscribeToPlayerEvents", args, APIResponse.class,
                    ErrorCode.MEDIA_SERVICE_SUBSCRIBE_TO_EVENTS_ERROR);
            // Local subscription happens only when the master call returned null and the local
            // capability rating allows SubscribeToPlayerEvents.
            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(),
                    "SubscribeToPlayerEvents")) {
                // SUBSCRIBE ON LOCAL DEVICE ONLY.
                resp = TypeFactory.getInstance(APIResponse.class);
                try {
                    // The UPnP subscription comes first; if it throws, no record is added, so no
                    // events are delivered for this request.
                    Map<String, String> sids = resourceHandler.getUpnpUtil().subscribeToPlayerEvents(playerUUID, serviceIds);

                    synchronized (this.listeners) {
                        // The returned map's keys are what hasSubscribedToService matches event
                        // service ids against. If an equal record already exists, the set keeps
                        // the old one and drops this one, along with its new sids.
                        listeners.add(new PlayerSubscriptionInfo(username, password, playerUUID, serviceIds, new URL(calbackUrl), sids));
                    }

                } catch (InvalidArgumentException e) {
                    resp.addError(APIUtil.getInvalidArgumentError(e.getMessage()));
                } catch (ClientSubscriptionException e) {
                    com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                            ErrorCode.MEDIA_SERVICE_SUBSCRIBE_TO_EVENTS_ERROR.getErrorCode(),
                            ErrorCode.MEDIA_SERVICE_SUBSCRIBE_TO_EVENTS_ERROR.getErrorDescription(),
                            "Error subscribing to " + playerUUID + " with the services " + APIUtil.arrayToString(serviceIds) + ". Exception was:\n"
                            + APIUtil.getStackTraceAsString(e));
                    resp.addError(error);
                } catch (MalformedURLException e) {
                    com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                            ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR.getErrorCode(),
                            ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR.getErrorDescription(),
                            "Error invalid url submitted: " + calbackUrl + ". Exception was:\n"
                            + APIUtil.getStackTraceAsString(e));
                    resp.addError(error);
                }
            } else if (resp == null) { 
                // The master call returned null but the local rating does not allow subscribing,
                // so an error response is built here.
                resp = TypeFactory.getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(),
                        ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested ["
                        + "SubscribeToPlayerEvents" + "]");
                resp.addError(error);
            }
        }

        return resp;
    }


    @Override
    public APIResponse unsubscribeToPlayerEvents(String username, String password, String playerUUID, String[] serviceIds,
            String calbackUrl) {

        APIResponse resp = validateInputParams(username, password, playerUUID, serviceIds, calbackUrl,
                "UnsubscribeToPlayerEvents");
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username, password, playerUUID, serviceIds, calbackUrl);
            resp = resourceHandler.getControlAPI().invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
                    "UnsubscribeToPlayerEvents", args, APIResponse.class,
                    ErrorCode.MEDIA_SERVICE_UNSUBSCRIBE_TO_EVENTS_ERROR);

            if (resp == null && PermissionsUtil.methodSupported(resourceHandler.getControlAPI().getLocalCapabilityRating(),
                    "UnsubscribeToPlayerEvents")) {

                // The local path starts from a fresh response, which stays error-free even when no
                // matching record is found, in which case nothing is unsubscribed.
                resp = TypeFactory.getInstance(APIResponse.class);

                boolean hasListeners = false;
                boolean removedListener = false;
                Set<String> subscribedServices = new HashSet<String>();
                try {
                    synchronized (this.listeners) {
                        // The probe carries null sids, which equals ignores, and service ids match
                        // in any order, so a call with [A,B] removes a record stored with [B,A].
                        removedListener = listeners.remove(new PlayerSubscriptionInfo(username, password, playerUUID, serviceIds,
                                new URL(calbackUrl), null));
                        if (removedListener) {
                            // After a removal, the other records for the same player are scanned
                            // and the keys of their sids collected, to tell which UPnP
                            // subscriptions are still needed.
                            for (PlayerSubscriptionInfo playerInfo : listeners) {
                                if (playerUUID.equals(playerInfo.getPlayerUUID())) {
                                    hasListeners = true;
                                    subscribedServices.addAll(playerInfo.getSids().keySet());
                                }
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    // Nothing was removed in this case, so removedListener stays false and the
                    // UPnP steps below are skipped.
                    com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR.getErrorCode(),
                        ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR.getErrorDescription(),
                    "Error invalid url submitted: " + calbackUrl + ". Exception was:\n"
                            + APIUtil.getStackTraceAsString(e));
                    resp.addError(error);
                }

                // no listeners left for the player, unsubscribe the services.
                if (removedListener && !hasListeners) {
                    // The removed record was the last for this player, so every requested service
                    // is unsubscribed.
                    resourceHandler.getUpnpUtil().unsubscribeToPlayerEvents(playerUUID, serviceIds);
                } else if (removedListener && hasListeners && subscribedServices.size() > 0) {

                    // Only requested services that no remaining record uses are dropped: removing
                    // a record for [A,B] while another record for the player holds A gives
                    // idsToRemove [B].
                    List<String> idsToRemove = new ArrayList<String>();
                    // With no service ids, or with a first id that is empty, this branch
                    // unsubscribes nothing.
                    if (serviceIds != null && serviceIds.length > 0 && serviceIds[0].length() > 0) {
                        // unsubscribe to all client impl listeners for the
                        // serviceId's not
                        // being listend to also by the
                        // clientimpl(serversidehandler)
                        for (String id : serviceIds) {
                            boolean hasSubscriber = false;
                            for (String subscribedId : subscribedServices) {
                                if (id.equals(subscribedId)) {
                                    hasSubscriber = true;
                                    break;
                                }
                            }
                            if (!hasSubscriber) {
                                idsToRemove.add(id);
                            }
                        }

                        if (idsToRemove.size() > 0) {
                            resourceHandler.getUpnpUtil().unsubscribeToPlayerEvents(playerUUID, idsToRemove.toArray(new String[0]));
                        }
                    }
                }
            } else if (resp == null) { 
                resp = TypeFactory.getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorCode(),
                        ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT.getErrorDescription(), "Local Device capability rating insufficient for the method requested ["
                        + "UnsubscribeToPlayerEvents" + "]");
                resp.addError(error);
            }
        }
        return resp;
    }

    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username, String password, String playerUUID, String[] serviceIds,
            String callbackUrl) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);        
        args.put("PlayerUUID", playerUUID);
        args.put("ServiceIDs", serviceIds);
        args.put("CallbackURL", callbackUrl);
        return args;
    }

    private APIResponse validateInputParams(String username, String password, String playerUUID, String[] serviceIds, String calbackURL,
            String methodName) {
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);

        HandlerUtil.addErrorIfRunningInCloudMode(resp, methodName);

        if (!resp.hasError()) {
            // validate user
            HandlerUtil.validateUser(resourceHandler, username, password, resp);

            // validate player id.
            if (!APIUtil.hasValue(playerUUID)) {
                resp.addError(APIUtil.getInvalidArgumentError("You must submit a player UUID"));
            }

            // Unlike the player UUID, the callback URL must both be present and parse; service ids
            // are not checked here.
            if (APIUtil.hasValue(calbackURL)) {
                try {
                    new URL(calbackURL);
                } catch (Exception e) {
                    com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                            ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR.getErrorCode(),
                            ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR.getErrorDescription(),
                            "Error invalid url submitted: " + calbackURL + ". Exception was:\n"
                                    + APIUtil.getStackTraceAsString(e));
                    resp.addError(error);
                }
            } else {
                resp.addError(APIUtil.getInvalidArgumentError("You must submitt a callback url"));
            }            
        }
        return resp;
    }

    @Override
    public void notifyPlayerEvent(PlayerEvent playerEvent) {

        // Does nothing for a null event or when no one has subscribed.
        if (playerEvent != null && listeners.size() > 0) {

            PlayerSubscriptionInfo playerInfo;
            // make notification
            String serviceId = playerEvent.getServiceId();
            String playerUUID = playerEvent.getPlayerUUID();
            // iterate over a copy, failing listeners are removed from the set while notifying. Only
            // the copy is made under the lock, so a slow listener holds up no subscribe or unsubscribe.
            Iterator<PlayerSubscriptionInfo> iterator;
            synchronized (this.listeners) {
                iterator = new ArrayList<PlayerSubscriptionInfo>(listeners).iterator();
            }
            while (iterator.hasNext()) {
                playerInfo = iterator.next();
                // A record gets the event only if it is for the same player and its sids hold the
                // event's service id.
                if (playerUUID.equals(playerInfo.getPlayerUUID())) {
                    if (playerInfo.hasSubscribedToService(serviceId)) {
                        // executeTask blocks for up to 5 seconds per record, so the matching
                        // records are notified one after another on the calling thread.
                        executeTask(
                                new HttpPlayerEventNotifier(this, playerEvent, playerInfo, resourceHandler), playerInfo, 5);
                    }
                }
            }
        }

    }

    /**
     * Submits the task to the pool and waits up to timeoutInSeconds for its result, which is
     * returned. On a timeout, or on any other failure including an exception thrown by the task,
     * the listener's subscription is removed through unsubscribeToPlayerEvents with its stored
     * credentials, which runs the full validation and master path again, and null is returned.
     */
    public Object executeTask(Callable<?> task, PlayerSubscriptionInfo listener, int timeoutInSeconds) {
        Future<?> future = executor.submit(task);
        try {
            return future.get(timeoutInSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LogUtil.logWarn(resourceHandler.getLog(), "Timout! The listener did not return a response within " + timeoutInSeconds
                    + " seconds. Removing playerEvent subsciption for callback url: " + listener.getCallbackUrl());
            this.unsubscribeToPlayerEvents(listener.getUsername(), listener.getPassword(), listener.getPlayerUUID(),
                    listener.getServiceIds(), listener.getCallbackUrl().toExternalForm());
        } catch (Throwable t) {
            LogUtil.logError(resourceHandler.getLog(), "Error calling posting callback to player event listener. Removing callback url: "
                    + listener.getCallbackUrl(), t);
            this.unsubscribeToPlayerEvents(listener.getUsername(), listener.getPassword(), listener.getPlayerUUID(),
                    listener.getServiceIds(), listener.getCallbackUrl().toExternalForm());
        } finally {
            // Interrupts a task still running after a timeout; a task that already finished is not
            // affected.
            future.cancel(true); // may or may not desire this
        }
        return null;
    }

    @Override
    public void setResourceHandler(MediaServiceUtil resourceHandler) {

        // Only the first non-null handler is kept, so this handler registers with the UPnP utility
        // once and later calls change nothing.
        if (this.resourceHandler == null && resourceHandler != null) {
            this.resourceHandler = resourceHandler;
            // register listener for upnp events.
            this.resourceHandler.getUpnpUtil().addPlayerEventListener(this);
        }
    }
}
