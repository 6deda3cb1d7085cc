/*
 * Posts a play-history event for a media item to the OSGi EventAdmin service. postEvent serializes
 * the item without res elements. It then wraps the source domain, the target domain, the item XML
 * and the current time, each in its own instance of a wrapper class loaded by reflection from
 * another bundle. The wrappers are sent under fixed property names. The wrapper class is cached in
 * a field after it is first found, and if any wrapper cannot be made, no event is posted.
 */
package com.jalrevik.android.remote.upnp;

import android.util.Log;

import com.jalrevik.android.rpc.upnp.cdir.Item;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class HistoryEventGenerator {

    BundleContext context;
    public HistoryEventGenerator(BundleContext bc) {
        context = bc;
    }

    static final String EVENT_CLASS = "com/jalrevik/developer/cdir/PlayHistoryEvent";
    static final String JALREVIK_EVENT_CLASSNAME = "jalrevik.event.classname";
    static final String JALREVIK_EVENT_TOPIC = "com/jalrevik/event/";
    static final String NOT_SHIFTED = "Not Shifted: Local Media Source";

    public String getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    Class wrapperClass = null;
    String sourceDomain = "Unknown";
    String targetDomain = NOT_SHIFTED;

    public String getTargetDomain() {
        return targetDomain;
    }

    public void setTargetDomain(String targetDomain) {
        this.targetDomain = targetDomain;
    }

    /**
     * The topic is the prefix plus EVENT_CLASS:
     * "com/jalrevik/event/com/jalrevik/developer/cdir/PlayHistoryEvent".
     */
    public void postEvent(Item item) {
        String didl = DIDLUtils.toXMLStripped(item);
        Hashtable<String,Object> props = new Hashtable<String,Object>();
        Object source = createAndSetProperty(sourceDomain);
        Object target = createAndSetProperty(targetDomain);
        Object itemXml = createAndSetProperty(didl);
        Object timestamp = createAndSetProperty(new Long(System.currentTimeMillis()));
        // Any missing wrapper drops the whole event, so no event is posted with only some
        // properties.
        if(source == null || target == null || itemXml == null || timestamp == null) {
            return;
        }
        props.put("MediaSourceDomain", source);
        props.put("MediaTargetDomain", target);
        props.put("ItemXML", itemXml);
        props.put("Timestamp", timestamp);
        props.put(JALREVIK_EVENT_CLASSNAME, EVENT_CLASS);
        Event evt = new Event(JALREVIK_EVENT_TOPIC+EVENT_CLASS, (Dictionary<String,Object>)props);
        // EventAdmin is fetched on each call and released with ungetService after posting; with no
        // registered service the event is dropped.
        ServiceReference ref = context.getServiceReference(EventAdmin.class.getName());
        if(ref != null) {
            EventAdmin ea = (EventAdmin)context.getService(ref);
            if(ea != null) {
                ea.postEvent(evt);
            }
            context.ungetService(ref);
        }
    }

    Object createAndSetProperty(Object value) {
        Object wrapper = createEventWrapper();
        if(wrapper != null) {
            setWrappedProperty(wrapper, value);
        }
        return wrapper;
    }

    // the wrapper class lives in the event bundle and is loaded reflectively
    Object createEventWrapper() {
        // Bundles are searched only while no class is cached, so a failed lookup is tried again on
        // the next call.
        if(wrapperClass == null) {
            Bundle eventBundle = null;
            for(Bundle b : context.getBundles()) {
                if(b.getSymbolicName().equals("com.jalrevik.event")) {
                    eventBundle = b;
                    break;
                }
            }
            if(eventBundle != null) {
                try {
                    wrapperClass = eventBundle.loadClass("com.jalrevik.event.JalrevikEventPropertyWrapper");
                }
                catch(ClassNotFoundException e) {
                    Log.w("JalrevikService", "Unable to locate event service");
                }
            }
        }
        Object o = null;
        try {
            // If no class was loaded, this call throws; the exception is caught and null is
            // returned.
            o = wrapperClass.newInstance();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return o;
    }

    void setWrappedProperty(Object wrapper, Object value) {
        // The wrapper first gets the value's runtime class name, e.g. "java.lang.Long" for the
        // timestamp, then the value itself.
        invoke(wrapper, "setObjectClass", String.class, value.getClass().getName());
        invoke(wrapper, "setData", Object.class, value);
    }

    /**
     * Finds a public method taking exactly paramClass and calls it; any reflection failure is
     * logged and ignored, so the caller cannot tell whether the value was set.
     */
    void invoke(Object target, String method, Class paramClass, Object value) {
        Class c = target.getClass();
        Method m;
        try {
            m = c.getMethod(method, paramClass);
            m.invoke(target, value);
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.w("JalrevikService", "Unable to invoke method: "+method+" on class: "+c.getName());
        }
    }
}
