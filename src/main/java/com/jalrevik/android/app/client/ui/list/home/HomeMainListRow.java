/*
 * Mutable holder for one home list row, read field by field by HomeMainArrayAdapter. The
 * six-argument constructor delegates with isIgnoreDevice false. The seven-argument one sets the
 * on/off image ids. The mainText constructor marks the row custom and leaves both image ids at 0.
 * device and lastDeviceName start null and are changed afterwards through their set/reset pairs.
 */
package com.jalrevik.android.app.client.ui.list.home;

import com.jalrevik.control.api.common.type.Device;

public final class HomeMainListRow {

    public int digitImageId;
    public String title;
    public String desc;
    public int mainImageOnId;
    public int mainImageOffId;
    public int rightImageId;
    /**
     * When true, the adapter shows the on image even without a device, as long as the position is
     * enabled.
     */
    public boolean isIgnoreDevice;
    public String mainText;
    public boolean isCustom;

    /**
     * Takes priority over lastDeviceName and desc when the adapter picks the description text.
     */
    public Device device;
    public String lastDeviceName;

    public HomeMainListRow(int digitImageId, String title, String desc, int mainImageOnId,
                           int mainImageOffId, int rightImageId) {
        this(digitImageId, title, desc, mainImageOnId, mainImageOffId, rightImageId, false);
    }
    
    public HomeMainListRow(int digitImageId, String title, String desc, int mainImageOnId,
                           int mainImageOffId, int rightImageId, boolean isIgnoreDevice) {
        this.digitImageId = digitImageId;
        this.title = title;
        this.desc = desc;
        this.mainImageOnId = mainImageOnId;
        this.mainImageOffId = mainImageOffId;
        this.rightImageId = rightImageId;
        this.isIgnoreDevice = isIgnoreDevice;
    }

    /**
     * Custom rows keep mainImageOnId and mainImageOffId at 0. The adapter hides the main image for
     * rows with isCustom set, so those ids are never read.
     */
    public HomeMainListRow(int digitImageId, String title, String desc, String mainText,
                           int rightImageId) {
        this.digitImageId = digitImageId;
        this.title = title;
        this.desc = desc;
        this.mainText = mainText;
        this.rightImageId = rightImageId;
        isCustom = true;
    }

    public void setDevice(Device d) {
        this.device = d;
    }
    /**
     * With the device cleared, the adapter falls back to lastDeviceName, then to desc.
     */
    public void resetDevice() {
        this.device = null;
    }

    public void setLastDeviceName(String lastDeviceName) {
        this.lastDeviceName = lastDeviceName;
    }
    public void resetLastDeviceName() {
        this.lastDeviceName = null;
    }

    @Override
    public String toString() {
        return "[title=" + title + ",desc=" + desc + ",digitImageId=" + digitImageId + ",mainImageOnId=" +
                mainImageOnId + ",mainImageOffId=" + mainImageOffId + ",mainText=" + mainText +
                ",rightImageId=" + rightImageId + ",isIgnoreDevice=" + isIgnoreDevice +
                ",isCustom=" + isCustom + ",device=" + device + ",lastDeviceName=" + lastDeviceName + "]";
    }
}
