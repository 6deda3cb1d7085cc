package com.jalrevik.control.api.v1;

import com.jalrevik.control.api.common.services.ShiftingService;
import com.jalrevik.control.api.common.services.UserService;
import com.jalrevik.control.api.common.type.ErrorCode;

import java.util.Dictionary;

/**
 * The control API's host, as its handlers see it: the device's own capability rating, the account services of the
 * cloud, and the master of the LAN, which serves a call when there is one.
 */
public interface ControlAPIv1 {

    /**
     * @return the capability rating of this device (see PermissionsConstants)
     */
    int getLocalCapabilityRating();

    /**
     * @return the user service, null where there is none
     */
    UserService getUserService();

    /**
     * @return the shifting service, null where there is none
     */
    ShiftingService getShiftingService();

    /**
     * Calls the action of the service of the LAN's master, when a master other than this device is found.
     *
     * @param serviceId the service's id, e.g. urn:com-jalrevik:serviceId:Media
     * @param action the action's name, e.g. GetDevices
     * @param args the action's arguments
     * @param responseType the type of the reply
     * @param errorCode the code of the error the reply carries when the call fails
     * @return the master's reply, null when no master is found
     */
    <T> T invokeMethodOnMasterIfFound(String serviceId, String action, Dictionary<String, Object> args,
            Class<T> responseType, ErrorCode errorCode);
}
