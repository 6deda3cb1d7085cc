/*
 * Creates the app's built-in Device descriptions: the local media player, the share-to media
 * source and a placeholder for players that are not listed. It derives their display names, and a
 * media source UUID, from the phone's build data, user name and device id. It also records where a
 * device lives and reads it back. The location is kept as a string property under one key;
 * setDeviceLocation writes it and getDeviceLocation parses it, and the is/set helpers for
 * embedded, local and remote only wrap these two. Both built-in media devices are marked embedded
 * when created, while the placeholder carries no location.
 */
package com.jalrevik.android.app.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Icon;
import com.jalrevik.control.api.common.type.impl.DeviceImpl;
import com.jalrevik.control.api.common.type.impl.IconImpl;
import com.jalrevik.upnp.util.UUIDFactory;

import java.util.Map;

public final class DeviceUtils {

    /**
     * Property key and the three values stored under it. getDeviceLocation matches these values
     * exactly and case-sensitively.
     */
    private static final String DEVICE_LOC_TOKEN = "deviceLoc";
    private static final String DEVICE_LOC_EMBEDDED = "embedded";
    private static final String DEVICE_LOC_LOCAL = "local";
    private static final String DEVICE_LOC_REMOTE = "remote";

    /**
     * In-memory form of the location property; a device with no property, or an unknown value,
     * reads as null rather than as any constant.
     */
    public static enum DEVICE_LOC {
        EMBEDDED,
        LOCAL,
        REMOTE
    }

    private DeviceUtils() {
        // uninstantiable
    }

    /**
     * Generate a unique UUID for the Android Media Source
     */
    public static String generateDeviceSpecificAndroidMediaSourceUUID(Context context) {
        String uuid = null;

        // The seed is manufacturer, space, model, dash, device id. Manufacturer m, model X and id
        // abc give m X-abc; with no id it becomes m X-. The seed is passed with the UPnP
        // MediaServer:1 device type to UUIDFactory.
        String uniqueDeviceId = getUniqueDeviceId(context);
        String uniqueIdSeed = Build.MANUFACTURER + " " + Build.MODEL + "-" + ((uniqueDeviceId != null) ? uniqueDeviceId : "");

        uuid = UUIDFactory.createUUID("urn:schemas-upnp-org:device:MediaServer:1", uniqueIdSeed);

        return (uuid);
    }

    /**
     * Generate the friendly name for the Android Media Source
     */
    public static String generateAndroidMediaSourceFriendlyName(Context context) {
        String friendlyName = null;

        String userNamePrefix = PreferencesUtils.getUserName(context);
        // A non-null user name u becomes the prefix u's (with a trailing space); with no user name
        // the prefix is empty.
        userNamePrefix = ((userNamePrefix != null) ? (userNamePrefix + "'s ") : "");

        String fixedBuildModel = null;
        // The check is case-sensitive. Manufacturer maker with model maker Tab 7 keeps the model
        // alone, while model Tab 7 becomes maker Tab 7.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            fixedBuildModel = Build.MODEL;
        } else {
            fixedBuildModel = Build.MANUFACTURER + " " + Build.MODEL;
        }

        char[] chars = fixedBuildModel.toCharArray();
        // Only the first character is upper-cased, so maker Tab 7 becomes Maker Tab 7, and with
        // user name u the result is u's Maker Tab 7.
        chars[0] = Character.toUpperCase(chars[0]);
        fixedBuildModel = new String(chars);

        friendlyName = userNamePrefix + fixedBuildModel;

        return (friendlyName);
    }

    /**
     * Generate the Android share-to media source device
     */
    public static Device generateAndroidShareToMediaSourceDevice(Context context) {
        Device androidShareToMediaSource = new DeviceImpl();
        // A fixed UUID, not the seed-derived one from
        // generateDeviceSpecificAndroidMediaSourceUUID.
        androidShareToMediaSource.setUUID("jalrevik_android_share_to_src_uuid");

        String friendlyName = DeviceUtils.generateAndroidMediaSourceFriendlyName(context);
        Log.i("Jalrevik-Common", "DeviceUtils.generateAndroidShareToMediaSourceDevice - android share-to media source friendly name: " + friendlyName);
        androidShareToMediaSource.setFriendlyName(friendlyName);

        Icon icon = new IconImpl();
        icon.setURL(AndroidUtils.generateAndroidResourceUrl(R.drawable.icon_android_media_player));
        Icon[] icons = new Icon[]{icon};
        androidShareToMediaSource.setIcons(icons);

        // Marking the device embedded lets isDeviceEmbedded tell it apart from devices flagged
        // local or remote.
        DeviceUtils.setDeviceEmbedded(androidShareToMediaSource);

        return (androidShareToMediaSource);
    }

    /**
     * Generate a unique ID for the Android Device
     */
    public static String getUniqueDeviceId(Context context) {
        String uniqueDeviceId = null;

        // ANDROID_ID is tried first, and the telephony device id is read only when that is null.
        // The result can still be null, which generateDeviceSpecificAndroidMediaSourceUUID handles
        // by using an empty id.
        uniqueDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueDeviceId == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            uniqueDeviceId = tm.getDeviceId();
        }

        return (uniqueDeviceId);
    }

    /**
     * Generate the placeholder device for unlisted players
     */
    public static Device generateIndirectMediaPlayerDevice(Context context) {
        // Has a fixed UUID and a name from string resources, and no location property is set.
        // getDeviceLocation therefore returns null for it, and all three location checks return
        // false.
        Device indirectDevice = new DeviceImpl();
        indirectDevice.setUUID("____jalrevik_fake_device_uuid_____");
        indirectDevice.setFriendlyName(context.getString(R.string.selector_local_players_indirect_device_text));
        Icon icon = new IconImpl();
        icon.setURL(AndroidUtils.generateAndroidResourceUrl(R.drawable.icon_player_unlisted));
        Icon[] icons = new Icon[]{icon};
        indirectDevice.setIcons(icons);

        return (indirectDevice);
    }

    /**
     * Generate the friendly name for the Android Media Player
     */
    public static String generateAndroidMediaPlayerFriendlyName(Context context) {
        String friendlyName = null;

        // Builds the name exactly as generateAndroidMediaSourceFriendlyName does: user name
        // prefix, then the model with the manufacturer added when missing and the first letter
        // upper-cased.
        String userNamePrefix = PreferencesUtils.getUserName(context);
        userNamePrefix = ((userNamePrefix != null) ? (userNamePrefix + "'s ") : "");

        String fixedBuildModel = null;
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            fixedBuildModel = Build.MODEL;
        } else {
            fixedBuildModel = Build.MANUFACTURER + " " + Build.MODEL;
        }

        char[] chars = fixedBuildModel.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        fixedBuildModel = new String(chars);

        friendlyName = userNamePrefix + fixedBuildModel;

        return (friendlyName);
    }

    /**
     * Generate the Android media player device
     */
    public static Device generateAndroidMediaPlayerDevice(Context context) {
        Device androidMediaPlayer = new DeviceImpl();
        // Fixed UUID and fixed model data; only the friendly name depends on the phone and the
        // user.
        androidMediaPlayer.setUUID("jalrevik_android_media_player_uuid");
        String friendlyName = DeviceUtils.generateAndroidMediaPlayerFriendlyName(context);
        Log.i("Jalrevik-Common", "DeviceUtils.generateAndroidMediaPlayerDevice - android media player friendly name: " + friendlyName);
        androidMediaPlayer.setFriendlyName(friendlyName);
        androidMediaPlayer.setModelName("Jalrevik: Android Media Player");
        androidMediaPlayer.setManufacturer("Jalrevik");
        androidMediaPlayer.setModelDescription("Jalrevik: Android Media Player");
        androidMediaPlayer.setModelNumber("1.5");

        Icon icon = new IconImpl();
        icon.setURL(AndroidUtils.generateAndroidResourceUrl(R.drawable.icon_android_media_player));
        Icon[] icons = new Icon[]{icon};
        androidMediaPlayer.setIcons(icons);

        DeviceUtils.setDeviceEmbedded(androidMediaPlayer);

        return (androidMediaPlayer);
    }

    /**
     * Get the source of the device
     */
    public static DEVICE_LOC getDeviceLocation(Device device) {
        // Returns null when the device is null, has no location property, or holds a value other
        // than the three known strings.
        DEVICE_LOC deviceLoc = null;

        if (device != null) {
            String deviceLocProperty = device.getProperty(DEVICE_LOC_TOKEN);
            if (deviceLocProperty != null) {
                if (deviceLocProperty.equals(DEVICE_LOC_EMBEDDED)) {
                    deviceLoc = DEVICE_LOC.EMBEDDED;
                } else if (deviceLocProperty.equals(DEVICE_LOC_LOCAL)) {
                    deviceLoc = DEVICE_LOC.LOCAL;
                } else if (deviceLocProperty.equals(DEVICE_LOC_REMOTE)) {
                    deviceLoc = DEVICE_LOC.REMOTE;
                }
            }
        }

        return (deviceLoc);
    }

    /**
     * Set the source of the device
     */
    public static void setDeviceLocation(Device device, DEVICE_LOC deviceLoc) {
        // Device and deviceLoc must both be non-null: getProperties is called on the device, and
        // switching on a null enum throws. The value is put into the map from getProperties under
        // the same key that getDeviceLocation reads through getProperty, replacing any earlier
        // value.
        Map<String, String> devicePropertiesMap = device.getProperties();
        switch (deviceLoc) {
            case EMBEDDED: {
                devicePropertiesMap.put(DEVICE_LOC_TOKEN, DEVICE_LOC_EMBEDDED);
                break;
            }
            case LOCAL: {
                devicePropertiesMap.put(DEVICE_LOC_TOKEN, DEVICE_LOC_LOCAL);
                break;
            }
            case REMOTE: {
                devicePropertiesMap.put(DEVICE_LOC_TOKEN, DEVICE_LOC_REMOTE);
                break;
            }
            // None of the three constants reaches this branch.
            default: {
                // do nothing
                break;
            }
        }
    }

    /**
     * Get whether the device is embedded
     */
    public static boolean isDeviceEmbedded(Device device) {
        // False for a null device or a missing or unknown location; true only when the stored
        // value is embedded.
        boolean isDeviceEmbedded = false;

        if (device != null) {
            DEVICE_LOC deviceLoc = DeviceUtils.getDeviceLocation(device);
            if (deviceLoc != null) {
                isDeviceEmbedded = (DeviceUtils.getDeviceLocation(device) == DEVICE_LOC.EMBEDDED);
            }
        }

        return (isDeviceEmbedded);
    }

    /**
     * Set the source of the device to embedded
     */
    public static void setDeviceEmbedded(Device device) {
        DeviceUtils.setDeviceLocation(device, DEVICE_LOC.EMBEDDED);
    }

    /**
     * Get whether the device is local
     */
    public static boolean isDeviceLocal(Device device) {
        // False for a null device or a missing or unknown location; true only when the stored
        // value is local.
        boolean isDeviceLocal = false;

        if (device != null) {
            DEVICE_LOC deviceLoc = DeviceUtils.getDeviceLocation(device);
            if (deviceLoc != null) {
                isDeviceLocal = (DeviceUtils.getDeviceLocation(device) == DEVICE_LOC.LOCAL);
            }
        }

        return (isDeviceLocal);
    }

    /**
     * Set the source of the device to local
     */
    public static void setDeviceLocal(Device device) {
        DeviceUtils.setDeviceLocation(device, DEVICE_LOC.LOCAL);
    }

    /**
     * Get whether the device is remote
     */
    public static boolean isDeviceRemote(Device device) {
        // False for a null device or a missing or unknown location; true only when the stored
        // value is remote.
        boolean isDeviceRemote = false;

        if (device != null) {
            DEVICE_LOC deviceLoc = DeviceUtils.getDeviceLocation(device);
            if (deviceLoc != null) {
                isDeviceRemote = (DeviceUtils.getDeviceLocation(device) == DEVICE_LOC.REMOTE);
            }
        }

        return (isDeviceRemote);
    }

    /**
     * Set the source of the device to remote
     */
    public static void setDeviceRemote(Device device) {
        DeviceUtils.setDeviceLocation(device, DEVICE_LOC.REMOTE);
    }

}
