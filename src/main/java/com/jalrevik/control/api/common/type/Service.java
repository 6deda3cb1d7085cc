package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * A service of a device: its type (e.g. urn:schemas-upnp-org:service:ContentDirectory:1) and control URL.
 */
public interface Service extends Serializable {

    String getType();

    String getControlURL();
}
