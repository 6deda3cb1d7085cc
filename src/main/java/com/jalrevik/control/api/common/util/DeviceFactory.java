package com.jalrevik.control.api.common.util;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Service;
import com.jalrevik.control.api.common.type.impl.DeviceImpl;
import com.jalrevik.control.api.common.type.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * Makes the control API's {@link Device}s of UPnP devices. Besides the standard description properties of
 * {@link UPnPDevice} it reads the description's URLBase and Jalrevik elements under "UPnP.device." and the element's
 * name: URLBase (the base URI), X_CAPABILITY_RATING, X_VERSION_PLATFORM, X_JALREVIK_SHIFTED and X_JALREVIK_CHANNEL
 * ("true" for shared, channel), X_CHANNEL_ID and X_USERNAME (the channel's owner). A service gets its type; its
 * control URL, and the devices' icons, stay unknown, as a {@link UPnPDevice} does not give their URLs (the lists
 * show a device's default icon).
 */
public class DeviceFactory {

    public static final String URL_BASE = "UPnP.device.URLBase";
    public static final String CAPABILITY_RATING = "UPnP.device.X_CAPABILITY_RATING";
    public static final String VERSION_PLATFORM = "UPnP.device.X_VERSION_PLATFORM";
    public static final String SHIFTED = "UPnP.device.X_JALREVIK_SHIFTED";
    public static final String CHANNEL = "UPnP.device.X_JALREVIK_CHANNEL";
    public static final String CHANNEL_ID = "UPnP.device.X_CHANNEL_ID";
    public static final String USERNAME = "UPnP.device.X_USERNAME";

    private DeviceFactory() {
    }

    public static Device createDeviceFromUPnPDevice(UPnPDevice upnpDevice) {
        Dictionary<?, ?> descriptions = upnpDevice.getDescriptions(null);
        DeviceImpl device = new DeviceImpl();
        device.setUUID(get(descriptions, UPnPDevice.UDN));
        device.setDeviceType(get(descriptions, UPnPDevice.TYPE));
        device.setFriendlyName(get(descriptions, UPnPDevice.FRIENDLY_NAME));
        device.setManufacturer(get(descriptions, UPnPDevice.MANUFACTURER));
        device.setModelName(get(descriptions, UPnPDevice.MODEL_NAME));
        device.setModelNumber(get(descriptions, UPnPDevice.MODEL_NUMBER));
        device.setModelDescription(get(descriptions, UPnPDevice.MODEL_DESCRIPTION));
        device.setSerialNumber(get(descriptions, UPnPDevice.SERIAL_NUMBER));
        device.setBaseURI(get(descriptions, URL_BASE));
        device.setCapabilityRating(get(descriptions, CAPABILITY_RATING));
        device.setVersionPlatform(get(descriptions, VERSION_PLATFORM));
        device.setShared(Boolean.parseBoolean(get(descriptions, SHIFTED)));
        device.setChannel(Boolean.parseBoolean(get(descriptions, CHANNEL)));
        device.setChannelId(get(descriptions, CHANNEL_ID));
        device.setChannelUsername(get(descriptions, USERNAME));

        UPnPService[] upnpServices = upnpDevice.getServices();
        List<Service> services = new ArrayList<Service>();
        if (upnpServices != null) {
            for (UPnPService upnpService : upnpServices) {
                services.add(new ServiceImpl(upnpService.getType(), null));
            }
        }
        device.setServices(services);
        return device;
    }

    /**
     * @return the devices made of the UPnP devices, in their order; none for null
     */
    public static List<Device> createDevicesFromUPnPDevices(Collection<? extends UPnPDevice> upnpDevices) {
        List<Device> devices = new ArrayList<Device>();
        if (upnpDevices != null) {
            for (UPnPDevice upnpDevice : upnpDevices) {
                devices.add(createDeviceFromUPnPDevice(upnpDevice));
            }
        }
        return devices;
    }

    private static String get(Dictionary<?, ?> descriptions, String key) {
        Object value = descriptions.get(key);
        return value == null ? null : value.toString();
    }
}
