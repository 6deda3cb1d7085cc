/*
 * Delivers one Action to one UpnpEventListener as a Runnable, renaming the running thread first so
 * logs show it as an action delivery.
 */
package com.jalrevik.upnp.driver;

public class UpnpNotifyAction implements Runnable {

    private UpnpEventListener listener;
    private Action action;
    
    public UpnpNotifyAction(UpnpEventListener listener, Action action) {
        this.listener = listener;
        this.action = action;
    }
    
    @Override
    public void run() {
        // The name is cut at its first underscore before the suffix is added, so a reused pool
        // thread keeps a single "_upnp-action_" suffix.
        String name = Thread.currentThread().getName();
        if(name != null) {
            int indexOfUnderScore = name.indexOf('_');
            if(indexOfUnderScore != -1) {
                name = name.substring(0, indexOfUnderScore);
            }
        }
        Thread.currentThread().setName(name + "_upnp-action_" + Thread.currentThread().getId());
        listener.action(action);
    }

}
