package com.jalrevik.control.api.common.type;

import java.io.Serializable;
import java.util.List;

/**
 * A place (domain) of an account, with the devices it has online.
 */
public interface Domain extends Serializable {

    String getDomainId();

    String getDomainName();

    boolean isAlive();

    List<Device> getActiveDevices();
}
