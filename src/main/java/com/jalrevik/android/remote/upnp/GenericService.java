/*
 * Wraps a UPnP service so its actions can be called by name and its id, type and version read.
 */
package com.jalrevik.android.remote.upnp;

import java.util.Dictionary;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPService;

public class GenericService {

  UPnPService service;

  public GenericService(UPnPService service) {
    this.service = service;
  }

  /**
   * Looks up the action by name and passes the argument dictionary to its invoke; an unknown name
   * throws NoSuchMethodException.
   */
  protected Dictionary doAction(String actionName, Dictionary args) throws Exception {
    UPnPAction action = service.getAction(actionName);
    if(action == null) {
      throw new NoSuchMethodException("UPnP action "+actionName+" is not present in service");
    }
    return action.invoke(args);
  }

  public String getId() {
    return service.getId();
  }

  public String getType() {
    return service.getType();
  }

  public String getVersion() {
    return service.getVersion();
  }
}
