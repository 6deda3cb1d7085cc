/*
 * Routes calls made on dynamic proxies of the UPnP service interfaces to the real media source.
 * The constructor builds one SOAPInvoker per service type that the source device exposes. invoke
 * turns the proxy interface's name into a service type through the owning device, then finds the
 * action whose name matches the called method. It sends the method's request Dictionary through
 * that type's invoker and returns the reply dictionary. The registrar service type is answered
 * locally when the source has no invoker for it.
 */
package com.jalrevik.android.app.service.net.source.virtual;

import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Service;
import com.jalrevik.upnp.impl.SOAPInvoker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPService;

final class VirtualContentDirectory implements InvocationHandler {
    private static final String TAG = "Jalrevik-ContentDir";

    private VirtualMediaSourceUPnPDevice upnpDevice;
    /**
     * Keyed by service type URN; if two source services share a type, the later one's invoker
     * replaces the earlier one.
     */
    private Map<String, SOAPInvoker> soapInvokers;

    VirtualContentDirectory(VirtualMediaSourceUPnPDevice upnpDevice,
            Device mediaSource) {
        
        Log.d(TAG,
                "VirtualContentDirectory.constructor - upnpDevice: " + upnpDevice +
                ", mediaSource: " + DebugUtils.deviceAsString(mediaSource));
        
        // The device is still inside its own constructor at this point, so only the reference is
        // kept; it is read only from invoke, after the device has filled its lookup map and
        // services array.
        this.upnpDevice = upnpDevice;
        
        // Construct a SOAP invoker for each service type
        soapInvokers = new HashMap<String, SOAPInvoker>();
        List<Service> services = mediaSource.getServices();
        for (Service service : services) {
            String serviceType = service.getType();
            String controlUrlStr = service.getControlURL();
            // A service lacking a type or control URL gets no invoker, so later calls for that
            // type fail in invoke unless the type is the registrar's.
            if (serviceType == null || controlUrlStr == null) {
                Log.w(TAG,
                        "VirtualContentDirectory.constructor - unable to parse the service: " +
                        service);
            } else {
                URL controlUrl = null;
                try {
                    controlUrl = new URL(controlUrlStr);
                } catch (Exception e) {
                    Log.w(TAG,
                            "VirtualContentDirectory.constructor - unable to parse the service control url: " +
                            controlUrlStr, e);
                    // A malformed control URL skips just this service; the remaining services
                    // still get invokers.
                    continue;
                }
                
                Log.d(TAG,
                        "VirtualContentDirectory.constructor - creating new service SOAPInvoker, serviceType: " +
                        serviceType + ", controlUrl: " + controlUrl);
                
                SOAPInvoker soapInvoker =
                        new SOAPInvoker(serviceType, controlUrl);
                soapInvokers.put(serviceType, soapInvoker);
            }
        }
        Log.d(TAG, "VirtualContentDirectory.constructor - SOAP invokers: " + soapInvokers);
    }

    //
    // Implementation of the InvocationHandler interface
    //

    public Object invoke(Object proxy, Method method, Object[] params) throws Throwable {
        Dictionary<String, Object> res = null;
        
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();
        // Every proxied method is expected to take the request dictionary as its first argument; a
        // no-argument call arrives with params null or empty and is rejected.
        if (params == null || params.length == 0 || !(params[0] instanceof Dictionary)) {
            throw new JalrevikNetworkException("The request params array does not contain the dictionary");
        }
        Dictionary<String, Object> requestDict = (Dictionary<String, Object>) params[0];
        
        Log.d(TAG,
                "VirtualContentDirectory.invoke - className: " + className +
                ", methodName: " + methodName +
                ", params: " + DebugUtils.dictionaryAsString(requestDict));
        
        // className is the interface that declares the called method, e.g. the ContentDirectory1
        // interface name maps to "urn:schemas-upnp-org:service:ContentDirectory:1".
        String serviceType = upnpDevice.getServiceTypeFromClassName(className);
        if (serviceType == null) {
            throw new JalrevikNetworkException(
                    "No service type that maps to the className: " + className);
        }
        
        Log.d(TAG,
                "VirtualContentDirectory.invoke - className: " + className +
                ", maps to serviceType: " + serviceType);
        
        SOAPInvoker soapInvoker = soapInvokers.get(serviceType);
        if (soapInvoker == null) {
            // The local answer is used only when the source device has no registrar invoker; if
            // the source does expose that service, the request is forwarded like any other.
            if (serviceType.equals(
                    "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1")) {
                // The response is handled locally
                res = handleXMSMediaReceiverRegistrarRequest(methodName);
                Log.d(TAG, "VirtualContentDirectory.invoke - response: " + DebugUtils.dictionaryAsString(res));
            } else {
                throw new JalrevikNetworkException(
                        "No SOAP invoker to handle the request for the serviceType: " + serviceType);
            }
        } else {
            UPnPAction upnpAction = null;
            try {
                // Find the action of the service whose name matches the invoked method
                UPnPService service = upnpDevice.getServiceFromServiceType(serviceType);
                UPnPAction[] upnpActions = service.getActions();
                for (UPnPAction _upnpAction : upnpActions) {
                    // Matching ignores case and takes the first hit, so a proxy method "browse"
                    // selects the template action "Browse".
                    if (_upnpAction.getName().equalsIgnoreCase(methodName)) {
                        upnpAction = _upnpAction;
                        break;
                    }
                }
            } catch (Exception e) {
                throw new JalrevikNetworkException(
                        "An error occurred getting the UPnPAction for the service, className: " +
                        className + ", methodName: " + methodName);
            }
            if (upnpAction == null) {
                throw new JalrevikNetworkException(
                        "No UPnPAction matches the method: " + methodName);
            }
            
            Log.d(TAG,
                    "VirtualContentDirectory.invoke - SOAP invoker params" +
                    ", upnpAction: " + upnpAction.getName() +
                    ", requestDict: " + DebugUtils.dictionaryAsString(requestDict));
            res = soapInvoker.invoke(upnpAction, requestDict);
            Log.d(TAG, "VirtualContentDirectory.invoke - response: " + DebugUtils.dictionaryAsString(res));
        }
        return res;
    }
    
    /**
     * Answers without any network call: "isAuthorized" (matched case-sensitively, unlike action
     * lookup) gets Result = 1, and every other method gets an empty Hashtable.
     */
    private Dictionary<String, Object> handleXMSMediaReceiverRegistrarRequest(String methodName) {
        Log.d(TAG,
                "VirtualContentDirectory.handleXMSMediaReceiverRegistrarRequest - handling methodName: " + methodName);
        Dictionary<String, Object> result = new Hashtable<String, Object>();
        if (methodName.equals("isAuthorized")) {
            result.put("Result", 1);
        }
        return result;
    }
}
