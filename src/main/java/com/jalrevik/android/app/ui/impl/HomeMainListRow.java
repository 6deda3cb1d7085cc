/*
 * Holds the mutable state of one home screen row, which HomeMainArrayAdapter reads straight from
 * the public fields. Two constructors build image rows that switch between on and off images. A
 * third builds custom rows that show mainText instead. The device and lastDeviceName setters
 * change what the adapter shows as the description after the list is redrawn.
 */
package com.jalrevik.android.app.ui.impl;

import com.jalrevik.android.rpc.upnp.Device;

public final class HomeMainListRow {

    /**
     * Fields are public and read directly by HomeMainArrayAdapter. Changes show up only when the
     * row is bound again.
     */
    public String title;
    public String desc;
    public int digitImageId;
    public int mainImageOnId;
    public int mainImageOffId;
    public String mainText;
    public int rightImageId;
    public boolean isIgnoreDevice;
    public boolean isCustom;
    public Device device;
    public String lastDeviceName;

    /**
     * Builds an image row whose on image depends on an attached device, since isIgnoreDevice is
     * false.
     */
    public HomeMainListRow(int digitImageId, String title, String desc,
            int mainImageOnId, int mainImageOffId, int rightImageId) {
        this(digitImageId, title, desc, mainImageOnId, mainImageOffId,
                rightImageId, false);
    }

    /**
     * With isIgnoreDevice true, the adapter shows the on image whenever the row is enabled, even
     * with no device.
     */
    public HomeMainListRow(int digitImageId, String title, String desc,
            int mainImageOnId, int mainImageOffId, int rightImageId,
            boolean isIgnoreDevice) {
        this.digitImageId = digitImageId;
        this.title = title;
        this.desc = desc;
        this.mainImageOnId = mainImageOnId;
        this.mainImageOffId = mainImageOffId;
        this.rightImageId = rightImageId;
        this.isIgnoreDevice = isIgnoreDevice;
    }

    /**
     * Builds a custom row, leaving both main image ids at 0. The adapter never reads them because
     * isCustom sends it to the text branch.
     */
    public HomeMainListRow(int digitImageId, String title, String desc,
            String mainText, int rightImageId) {
        this.digitImageId = digitImageId;
        this.title = title;
        this.desc = desc;
        this.mainText = mainText;
        this.rightImageId = rightImageId;
        this.isCustom = true;
    }

    /**
     * An attached device overrides both lastDeviceName and desc in the adapter's description.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * With the device cleared, the description falls back to lastDeviceName if set, otherwise
     * desc.
     */
    public void resetDevice() {
        this.device = null;
    }

    public void setLastDeviceName(String lastDeviceName) {
        this.lastDeviceName = lastDeviceName;
    }

    /**
     * Clearing this lets desc show when no device is attached.
     */
    public void resetLastDeviceName() {
        this.lastDeviceName = null;
    }

    /**
     * Lists every field, including the device's own string form.
     */
    public String toString() {
        return "[title=" + title + ",desc=" + desc + ",digitImageId="
                + digitImageId + ",mainImageOnId=" + mainImageOnId
                + ",mainImageOffId=" + mainImageOffId + ",mainText=" + mainText
                + ",rightImageId=" + rightImageId + ",isIgnoreDevice="
                + isIgnoreDevice + ",isCustom=" + isCustom + ",device="
                + device + ",lastDeviceName=" + lastDeviceName + "]";
    }
}
