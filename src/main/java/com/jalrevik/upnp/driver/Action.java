package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;

/**
 * One SSDP message with what was done about it, for logs and UpnpEventListeners.
 */
public class Action {

    private SsdpMessage message;
    private ActionStatus status;
    private String reason;
    private String uuid;

    /**
     * A received message; its status is set once it has been handled.
     */
    public Action(SsdpMessage message) {
        this.message = message;
    }

    public Action(SsdpMessage message, ActionStatus status) {
        this.message = message;
        this.status = status;
    }

    public SsdpMessage getMessage() {
        return message;
    }

    public ActionStatus getStatus() {
        return status;
    }

    public void setStatus(ActionStatus status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "[Action status: " + status + " reason: " + reason + " uuid: " + uuid + " message: " + message + "]";
    }
}
