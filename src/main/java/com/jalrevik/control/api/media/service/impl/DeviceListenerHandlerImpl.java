/*
 * Keeps a set of callback listeners for device discovery and loss events, and pushes each event to
 * them as HttpDeviceNotifier tasks. Add and remove requests are validated and offered to a master
 * node through the control API. They are applied to the local set only when that call returns null
 * and the local capability rating permits the method. setResourceHandler must first be called with
 * a non-null helper, which registers this object with the device tracker as a DeviceListener. Each
 * notification runs on a pooled thread with a timeout, and a listener whose notification fails or
 * times out is removed.
 */
package com.jalrevik.control.api.media.service.impl;

import com.jalrevik.control.api.common.services.DeviceTracker;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceListener;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.PermissionsUtil;
import com.jalrevik.control.api.media.service.DeviceListenerHandler;
import com.jalrevik.control.api.media.service.MediaServiceUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DeviceListenerHandlerImpl implements DeviceListenerHandler,
                                      DeviceListener {

    /**
     * Stays null until setResourceHandler accepts a non-null value. The shutdown hook tests it
     * because the hook may run before that happens.
     */
    private MediaServiceUtil resourceHandler;
    /**
     * Inside the anonymous Thread subclass below, "this" would mean the thread. The hook therefore
     * uses this field to unregister the handler itself.
     */
    private DeviceListenerHandlerImpl instance = this;
    /**
     * Shared by request threads and notifying threads. Compound steps lock the set itself, the
     * same monitor the synchronized wrapper uses, so a copy taken under that lock sees a
     * consistent state.
     */
    private Set<DeviceListenerInfo> listeners = Collections
                    .synchronizedSet(new HashSet<DeviceListenerInfo>());
    /**
     * Cached pool: a notification reuses an idle thread or gets a new one, with no fixed upper
     * bound.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public DeviceListenerHandlerImpl() {
        // At JVM shutdown, unregisters from the tracker and interrupts running notifications. If
        // no helper was ever set, it does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (resourceHandler != null
                    && resourceHandler.getDeviceTracker() != null) {
                    resourceHandler.getDeviceTracker()
                                    .removeDeviceListener(instance);
                    executor.shutdownNow();
                }
            }
        });
    }

    public APIResponse addDeviceListener(String username, String password,
                                         String callbackURL) {
        APIResponse resp = validateInputParams(username, password, callbackURL,
                                               "AddDeviceListener");
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username,
                                                                             password,
                                                                             callbackURL);
            resp = resourceHandler.getControlAPI()
                            .invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
                                                         "AddDeviceListener",
                                                         args,
                                                         APIResponse.class,
                                                         ErrorCode.MEDIA_SERVICE_ADD_DEVICE_LISTENER_ERROR);
            // A null result from the master call means this node handles the request itself,
            // provided its rating allows AddDeviceListener.
            if (resp == null
                && PermissionsUtil.methodSupported(this.resourceHandler.getControlAPI()
                                                           .getLocalCapabilityRating(),
                                                   "AddDeviceListener")) {
                resp = TypeFactory
                                .getInstance(APIResponse.class);
                synchronized (listeners) {
                    try {
                        // Adding a listener equal to one already in the set leaves the set
                        // unchanged, so repeated registrations of the same callback do not
                        // duplicate notifications.
                        listeners.add(new DeviceListenerInfo(username, password, new URL(callbackURL)));
                    }
                    catch (MalformedURLException e) {
                        com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                                                ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR
                                                                .getErrorCode(),
                                                ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR
                                                                .getErrorDescription(),
                                                "Error invalid url submitted: "
                                                                + callbackURL
                                                                + ". Exception was:\n"
                                                                + APIUtil.getStackTraceAsString(e));
                        resp.addError(error);
                    }
                }
            }
            else if (resp == null) {
                resp = TypeFactory
                                .getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                                        ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT
                                                        .getErrorCode(),
                                        ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT
                                                        .getErrorDescription(),
                                        "Local Device capability rating insufficient for the method requested [AddDeviceListener]");
                resp.addError(error);
            }
        }
        return resp;
    }

    /**
     * Mirrors addDeviceListener step for step. executeTask also calls it to drop a failing
     * listener, passing null credentials and that listener's URL.
     */
    public APIResponse removeDeviceListener(String username, String password,
                                            String callbackURL) {
        APIResponse resp = validateInputParams(username, password, callbackURL,
                                               "RemoveDeviceListener");
        if (!resp.hasError()) {
            Dictionary<String, Object> args = getMethodArgumentsAsDictionary(username,
                                                                             password,
                                                                             callbackURL);
            resp = resourceHandler.getControlAPI()
                            .invokeMethodOnMasterIfFound("urn:com-jalrevik:serviceId:Media",
                                                         "RemoveDeviceListener",
                                                         args,
                                                         APIResponse.class,
                                                         ErrorCode.MEDIA_SERVICE_REMOVE_DEVICE_LISTENER_ERROR);
            if (resp == null
                && PermissionsUtil.methodSupported(this.resourceHandler.getControlAPI()
                                                           .getLocalCapabilityRating(),
                                                   "RemoveDeviceListener")) {
                resp = TypeFactory
                                .getInstance(APIResponse.class);
                synchronized (listeners) {
                    try {
                        // Removal relies on DeviceListenerInfo equality: only an entry equal to
                        // one built from these credentials and URL goes. No error is reported when
                        // nothing matches.
                        listeners.remove(new DeviceListenerInfo(username, password, new URL(callbackURL)));
                    }
                    catch (MalformedURLException e) {
                        com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                                                ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR
                                                                .getErrorCode(),
                                                ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR
                                                                .getErrorDescription(),
                                                "Error invalid url submitted: "
                                                                + callbackURL
                                                                + ". Exception was:\n"
                                                                + APIUtil.getStackTraceAsString(e));
                        resp.addError(error);
                    }
                }
            }
            else if (resp == null) {
                resp = TypeFactory
                                .getInstance(APIResponse.class);
                com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                                        ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT
                                                        .getErrorCode(),
                                        ErrorCode.CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT
                                                        .getErrorDescription(),
                                        "Local Device capability rating insufficient for the method requested [RemoveDeviceListener]");
                resp.addError(error);
            }
        }
        return resp;
    }

    /**
     * Null devices are ignored. A found device is reported with the lost flag false, and
     * deviceLost below passes true.
     */
    public void deviceDiscovered(Device device) {
        if (device != null) {
            notifyListenersOfDeviceDiscovered(device, false);
        }
    }

    public void deviceLost(Device device) {
        if (device != null) {
            notifyListenersOfDeviceDiscovered(device, true);
        }
    }

    /**
     * Handles both events. isDeviceLost sets the notifier's mode and picks the context string used
     * in log messages.
     */
    private void notifyListenersOfDeviceDiscovered(Device device,
                                       final boolean isDeviceLost) {
        if (listeners.size() > 0) {



            // iterate over a copy, failing listeners are removed from the set while notifying. Only
            // the copy is made under the lock, so a slow listener holds up no add or remove.
            List<DeviceListenerInfo> copy;
            synchronized (listeners) {
                copy = new ArrayList<DeviceListenerInfo>(listeners);
            }
            for (final DeviceListenerInfo listener : copy) {
            		// executeTask waits for each notification in turn. With 3 listeners that all
            		// stall, one event keeps the calling thread blocked for about 3 × 5 = 15
            		// seconds.
            		executeTask(new HttpDeviceNotifier(this,device,listener,resourceHandler,isDeviceLost),
            				isDeviceLost ? "notifyListenersOfDeviceLost" : "notifyListenersOfDeviceDiscovered",
            						listener, 5);
            }
        }
    }



    /**
     * Runs the task on the pool and waits up to timeoutInSeconds for its result, returning null on
     * timeout or any failure. Either outcome unregisters the listener through
     * removeDeviceListener. That call goes through the same validation and master forwarding as a
     * client request.
     */
    public Object executeTask(Callable<?> task, String context,
            DeviceListenerInfo listener, int timeoutInSeconds) {
		Future<?> future = executor.submit(task);
		Object result = null;
		try {
			result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			LogUtil.logWarn(
					resourceHandler.getLog(),
					"Timout! The method "
							+ context
							+ " did not return a response within "
							+ timeoutInSeconds
							+ " seconds. Removing callback url: "
							+ listener.getUrl());
			removeDeviceListener(null, null, listener.getUrl()
					.toExternalForm());
		} catch (Throwable t) {
			LogUtil.logError(resourceHandler.getLog(), "Error calling "
					+ context + ". Removing callback url: "
					+ listener.getUrl(), t);
			removeDeviceListener(null, null, listener.getUrl()
					.toExternalForm());
		} finally {
			// Runs on every path. For a finished task it has no effect; for a timed-out one it
			// interrupts the worker thread still running it.
			future.cancel(true);
		}
		return result;
	}

    /**
     * Argument keys for the remote methods. Validation has already ensured callbackUrl is
     * non-blank, since a Hashtable refuses null values.
     */
    private Dictionary<String, Object> getMethodArgumentsAsDictionary(String username,
                                                                      String password,
                                                                      String callbackUrl) {
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        HandlerUtil.addUsernameAndPassword(args, username, password);
        args.put("CallbackURL", callbackUrl);
        return args;
    }

    /**
     * Checks run in order: cloud mode fails fast, then credentials, then the URL, which must be
     * non-blank and accepted by java.net.URL. A URL with an unknown protocol, for example, adds
     * MEDIA_SERVICE_INVALID_URL_ERROR with the stack trace in its message.
     */
    private APIResponse validateInputParams(String username, String password,
                                            String callbackURL,
                                            String methodName) {
        APIResponse resp = TypeFactory
                        .getInstance(APIResponse.class);
        // fail fast if running in cloud mode
        HandlerUtil.addErrorIfRunningInCloudMode(resp, methodName);
        if (!resp.hasError()) {
            HandlerUtil.validateUser(resourceHandler, username, password, resp);
            if (APIUtil.hasValue(callbackURL)) {
                try {
                    // constructing the URL validates it
                    new URL(callbackURL);
                }
                catch (Exception e) {
                    com.jalrevik.control.api.common.type.Error error = new com.jalrevik.control.api.common.type.Error(
                                            ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR
                                                            .getErrorCode(),
                                            ErrorCode.MEDIA_SERVICE_INVALID_URL_ERROR
                                                            .getErrorDescription(),
                                            "Error invalid url submitted: "
                                                            + callbackURL
                                                            + ". Exception was:\n"
                                                            + APIUtil.getStackTraceAsString(e));
                    resp.addError(error);
                }
            }
            else {
                resp.addError(APIUtil
                                .getInvalidArgumentError("You must submitt a device listener url"));
            }
        }
        return resp;
    }

    /**
     * Accepts only the first non-null helper, so the object registers with the tracker at most
     * once. Later calls and null arguments are ignored.
     */
    public void setResourceHandler(MediaServiceUtil resourceHandler) {
        if (this.resourceHandler == null && resourceHandler != null) {
            this.resourceHandler = resourceHandler;
            DeviceTracker tracker = this.resourceHandler.getDeviceTracker();
            tracker.addDeviceListener(this);
        }

    }

}
