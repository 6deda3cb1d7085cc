/*
 * Presents a remote media source Device as a local UPnP MediaServer device. Its descriptions and
 * icons are derived from the source. Three services are built from bundled XML templates, each
 * backed by a dynamic proxy, and all three proxies share one VirtualContentDirectory handler. For
 * each proxy interface, the constructor records the service type it stands for. The handler uses
 * getServiceTypeFromClassName and getServiceFromServiceType to route every proxy call back to a
 * service and its actions. The services array is assigned only at the end of the constructor, so
 * any routing done before construction finishes would find no services.
 */
package com.jalrevik.android.app.service.net.source.virtual;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Icon;
import com.jalrevik.upnp.impl.UPnPIconImpl;
import com.jalrevik.upnp.impl.UPnPServiceFactory;
import com.jalrevik.upnp.templates.ConnectionManager1;
import com.jalrevik.upnp.templates.ContentDirectory1;
import com.jalrevik.upnp.templates.X_MS_MediaReceiverRegistrar1;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

public final class VirtualMediaSourceUPnPDevice implements UPnPDevice {
    private static final String TAG = "Jalrevik-ContentDir";

    private Dictionary<String, Object> descriptions;
    private UPnPIcon[] icons;
    private UPnPService[] services;
    /**
     * Maps each proxy interface's fully qualified class name to its service type URN; written only
     * in the constructor and read by VirtualContentDirectory.invoke.
     */
    private Map<String, String> serviceTypeLookup;
    
    public VirtualMediaSourceUPnPDevice(Device device) {
        Log.i(TAG,
                "VirtualMediaSourceUPnPDevice.constructor - device: " +
                DebugUtils.deviceAsString(device));
        
        serviceTypeLookup = new HashMap<String, String>();
        descriptions = createDescriptions(device);
        icons = createIcons(device);
        
        // Prepare the handler for the SOAP requests for the services
        VirtualContentDirectory virtualContentDirectory =
                new VirtualContentDirectory(this, device);
        
        // ContentDirectory:1
        ContentDirectory1 contDirectoryProxy =
                (ContentDirectory1) Proxy.newProxyInstance(
                        ContentDirectory1.class.getClassLoader(),
                        new Class[] { ContentDirectory1.class },
                        virtualContentDirectory);
        // One handler instance serves all three proxies and tells them apart by the declaring
        // interface of the called method. Class.getResource with a leading slash resolves from the
        // classpath root and yields null if the template is absent.
        URL url = getClass().getResource("/com/jalrevik/upnp/templates/ContentDirectory1.xml");
        UPnPService contentDirectory = UPnPServiceFactory.createService(
                this,
                "urn:upnp-org:serviceId:ContentDirectory", 
                "urn:schemas-upnp-org:service:ContentDirectory:1", "1.0", url,
                contDirectoryProxy);
        // The key must equal method.getDeclaringClass().getName() seen by the handler, which holds
        // for methods declared directly on ContentDirectory1.
        serviceTypeLookup.put(ContentDirectory1.class.getName(),
                "urn:schemas-upnp-org:service:ContentDirectory:1");
        
        // ConnectionManager:1
        ConnectionManager1 connManangerProxy =
                (ConnectionManager1) Proxy.newProxyInstance(
                        ConnectionManager1.class.getClassLoader(),
                        new Class[] { ConnectionManager1.class },
                        virtualContentDirectory);
        url = getClass().getResource("/com/jalrevik/upnp/templates/ConnectionManager1.xml");
        UPnPService connectionManager = UPnPServiceFactory.createService(
                this,
                "urn:upnp-org:serviceId:ConnectionManager", 
                "urn:schemas-upnp-org:service:ConnectionManager:1", "1.0", url,
                connManangerProxy);
        serviceTypeLookup.put(ConnectionManager1.class.getName(),
                "urn:schemas-upnp-org:service:ConnectionManager:1");
        
        // X_MS_MediaReceiverRegistrar:1
        X_MS_MediaReceiverRegistrar1 msMediaRecRegProxy =
                (X_MS_MediaReceiverRegistrar1) Proxy.newProxyInstance(
                        X_MS_MediaReceiverRegistrar1.class.getClassLoader(),
                        new Class[] { X_MS_MediaReceiverRegistrar1.class },
                        virtualContentDirectory);
        url = getClass().getResource("/com/jalrevik/upnp/templates/X_MS_MediaReceiverRegistrar1.xml");
        UPnPService xMSMediaReceiverRegistrar = UPnPServiceFactory.createService(
                this,
                "urn:microsoft.com:serviceId:X_MS_MediaReceiverRegistrar", 
                "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1", "1.0", url,
                msMediaRecRegProxy);
        // All three lookup entries are in place before any proxy can be used through a published
        // service, so no proxied call can miss its mapping.
        serviceTypeLookup.put(X_MS_MediaReceiverRegistrar1.class.getName(),
                "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1");
        
        // Assigned last, after all three services exist; getService, getServices and
        // getServiceFromServiceType all iterate this array.
        services = new UPnPService[] {
                contentDirectory,
                connectionManager,
                xMSMediaReceiverRegistrar
        };
    }
    
    /**
     * Returns null for an unregistered interface name, which VirtualContentDirectory.invoke
     * reports as an error.
     */
    public String getServiceTypeFromClassName(String className) {
        return serviceTypeLookup.get(className);
    }
    
    /**
     * Matches on service type URN, unlike getService, which matches on service id; returns the
     * first match or null.
     */
    public UPnPService getServiceFromServiceType(String serviceType) {
        UPnPService matchedService = null;
        for (UPnPService service : services) {
            if (service.getType().equals(serviceType)) {
                matchedService = service;
                break;
            }
        }
        return matchedService;
    }

    //
    // Implementation for the interface UPnPDevice
    //

    public UPnPService getService(String serviceId) {
        // Compares service ids such as "urn:upnp-org:serviceId:ContentDirectory"; null when no
        // service carries the id.
        UPnPService matchedService = null;
        for (UPnPService service : services) {
            if (service.getId().equals(serviceId)) {
                matchedService = service;
                break;
            }
        }
        return matchedService;
    }

    /**
     * Hands out the field itself, so the caller sees the same array the device routes with.
     */
    public UPnPService[] getServices() {
        return services;
    }
    
    /**
     * The locale is ignored; every caller receives the same icon array, and getDescriptions below
     * likewise ignores it.
     */
    public UPnPIcon[] getIcons(String locale) {
        return icons;
    }

    public Dictionary getDescriptions(String locale) {
        return descriptions;
    }
    
    //
    // Helpers for the VirtualMediaSourceUPnPDevice constructor
    //
    
    private Dictionary<String, Object> createDescriptions(Device device) {
        // Builds the OSGi UPnP property dictionary. The UDN and friendly name come from the source
        // device, so the virtual server reuses its identity, while type, model and manufacturer
        // fields are fixed.
        Dictionary<String, Object> dictionary = new Hashtable<String, Object>();
        
        dictionary.put("DLNA.device.description", new String[] {"DMS-1.50"});
        // Under the OSGi UPnP device service, the presence of the UPnP.export property asks the
        // UPnP base driver to export this device to the network.
        dictionary.put("UPnP.export", "");
        dictionary.put("DEVICE_CATEGORY", new String[] {"UPnP"});
        
        dictionary.put("UPnP.device.UDN", device.getUUID());
        dictionary.put("UPnP.device.type", "urn:schemas-upnp-org:device:MediaServer:1");
        dictionary.put("UPnP.device.friendlyName", device.getFriendlyName());
        dictionary.put("UPnP.device.modelName", "Jalrevik: Virtual Media Server");
        dictionary.put("UPnP.device.manufacturer", "Jalrevik");
        dictionary.put("UPnP.device.manufacturerURL", "http://www.vendor.example");
        dictionary.put("UPnP.device.modelDescription", "Jalrevik: Virtual Media Server");
        dictionary.put("UPnP.device.modelNumber", "1.5");
        dictionary.put("UPnP.device.modelURL", "http://www.vendor.example");
        dictionary.put("UPnP.device.serialNumber", "24b1a1e6-4107-407e-b1c7-8945fb91fff0");
        
        // Shared takes precedence: a device that is both shared and a channel gets only the two
        // shifted entries, never the channel entry.
        if (device.isShared()) {
            dictionary.put("x_jalrevik_shifted", "true");
            dictionary.put("UPnP.device.X_JALREVIK_SHIFTED", "true");
        } else if (device.isChannel()) {
            dictionary.put("UPnP.device.X_JALREVIK_CHANNEL", "true");
        }
        
        Log.d(TAG,
                "VirtualMediaSourceUPnPDevice.createDescriptions" +
                " - debug descriptions: " + DebugUtils.dictionaryAsString(dictionary));
        
        return dictionary;
    }
    
    /**
     * Always returns a non-null array. Shared sources get four bundled icons whatever the device
     * itself offers. Other sources have each of their icons copied field by field, and a source
     * without icons yields an empty array.
     */
    private UPnPIcon[] createIcons(Device device) {
        UPnPIcon[] icons = null;
        if (device.isShared()) {
            // The icons bundled with the application guarantee that there will be an icon
            UPnPIconImpl largePNG = new UPnPIconImpl(24, 120, 120, "image/png",
                    this.getClass().getResource("/com/jalrevik/android/app/service/net/source/virtual/res/jalrevik_media_source_lg.png"));
            // Arguments follow the order used in the copy loop below: depth, width, height, MIME
            // type, URL, giving 24-bit icons at 120x120 and 48x48, each in PNG and JPEG.
            UPnPIconImpl largeJPG = new UPnPIconImpl(24, 120, 120, "image/jpeg",
                    this.getClass().getResource("/com/jalrevik/android/app/service/net/source/virtual/res/jalrevik_media_source_lg.jpg"));
            UPnPIconImpl medPNG = new UPnPIconImpl(24, 48, 48, "image/png",
                    this.getClass().getResource("/com/jalrevik/android/app/service/net/source/virtual/res/jalrevik_media_source_med.png"));
            UPnPIconImpl medJPG = new UPnPIconImpl(24, 48, 48, "image/jpeg",
                    this.getClass().getResource("/com/jalrevik/android/app/service/net/source/virtual/res/jalrevik_media_source_med.jpg"));            
            icons = new UPnPIcon[] {
                    largePNG, largeJPG, medPNG, medJPG
            };
        } else {
            Icon[] deviceIcons = device.getIcons();
            if (deviceIcons != null && deviceIcons.length != 0) {
                icons = new UPnPIcon[deviceIcons.length];
                for (int i = 0; i < deviceIcons.length; ++i) {
                    icons[i] = new UPnPIconImpl(deviceIcons[i].getDepth(), deviceIcons[i].getWidth(),
                            deviceIcons[i].getHeight(), deviceIcons[i].getMimeType(), deviceIcons[i].getURL());
                }
            } else {
                // An empty array rather than null lets callers of getIcons iterate without a null
                // check.
                icons = new UPnPIcon[0];
            }
        }
        return icons;
    }
}
