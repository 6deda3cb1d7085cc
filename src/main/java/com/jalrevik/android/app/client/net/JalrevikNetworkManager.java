/*
 * Keeps one process-wide manager that starts, binds to, unbinds from and stops
 * JalrevikNetworkService, and forwards the service's client API and events to callers.
 * startManager starts the service and requests a binding; Android later calls onServiceConnected,
 * which stores the service, registers an inner listener on it and announces MANAGER_STARTED.
 * stopManager undoes those steps in reverse and clears the singleton. The reported state comes
 * from the bound flag, the stored service reference and the starting and stopping flags, which
 * change only while one reentrant lock is held; dispatchEvent also holds that lock while it calls
 * listeners. Each pass-through method checks that the manager is RUNNING before it delegates to
 * the service, and service callbacks come back through the inner listener as LIFETIME_EVENT values
 * with positional parameters.
 */
package com.jalrevik.android.app.client.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkService;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceStateException;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestRequestException;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the lifecycle of the network service.
 * <p>
 * Provides access to the network client API (exposed via the network service).
 */
public final class JalrevikNetworkManager implements ServiceConnection
{
    /**
     * Set to true once bindService returns without throwing. It is cleared on unbind or on an
     * unexpected disconnect, and true with no service stored yet is read as starting.
     */
    private volatile boolean isBound;
    /**
     * True only while startManager is inside its start-and-bind block. The finally there resets
     * it, so after that the starting state comes from being bound with no service yet.
     */
    private volatile boolean isManagerStarting;
    /**
     * True only while stopManager is tearing down. It is reset in a finally so that a failed stop
     * cannot leave the manager stuck in STOPPING.
     */
    private volatile boolean isManagerStopping;
    
    /**
     * Context from the getInstance call that created this instance; it is used to build service
     * intents and to start, stop, bind and unbind.
     */
    private Context context;
    /**
     * Reentrant, so a method that holds it may call isManagerRunning, dispatchEvent or other
     * locking methods. Listeners called during dispatch may also call back into the manager on the
     * same thread.
     */
    private Lock lock;
    
    /**
     * Insertion-ordered, so listeners are notified in the order they were added, and adding the
     * same listener twice has no effect.
     */
    private Set<JalrevikNetworkManagerListener> jalrevikNetworkManagerListeners;
    /**
     * Service obtained from the local binder. It is null before connection, after stopManager and
     * after an unexpected disconnect, and being non-null does not by itself mean the manager is
     * running.
     */
    private JalrevikNetworkService jalrevikNetworkService;
    /**
     * The one inner listener for this instance; it is registered on the service at connection and
     * removed at stop.
     */
    private JalrevikNetworkListener jalrevikNetworkListener;

    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed manager;
     * stopManager sets it back to null.
     */
    private static volatile JalrevikNetworkManager inst;

    /**
     * Private, so instances come only from getInstance.
     */
    private JalrevikNetworkManager(Context context)
    {
        this.context = context;
        jalrevikNetworkListener = new JalrevikNetworkListenerImpl();
        jalrevikNetworkManagerListeners = new LinkedHashSet<JalrevikNetworkManagerListener>();
        lock = new ReentrantLock();
    }
    
    /**
     * Called by Android once the binding requested in bind completes. Holding the lock keeps state
     * queries and start or stop calls from seeing the service stored before its listener is
     * registered.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        try
        {
            lock();
            
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.onServiceConnected - name: " + name + ", service: " + service);

            // The cast assumes the binder is a JalrevikNetworkService.LocalBinder, which requires
            // the service to run in this process. Any other binder throws ClassCastException here.
            jalrevikNetworkService = ((JalrevikNetworkService.LocalBinder)service).getService();
            
            jalrevikNetworkService.addJalrevikNetworkListener(jalrevikNetworkListener);
    
            // From here isManagerRunning is true: the manager is bound, the service is stored and
            // neither flag is set. Listeners reacting to MANAGER_STARTED may already call the API
            // methods.
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.MANAGER_STARTED);
            
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.onServiceConnected - connected, network manager is started");
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Called by Android when the connection to the service is lost unexpectedly; it is not called
     * for the unbindService made by stopManager.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        try
        {
            lock();
            
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.onServiceDisconnected - name: " + name);

            // Clearing both fields makes isConnected false, so every API call fails verifyManager
            // until startManager binds again.
            isBound = false;
            jalrevikNetworkService = null;
            
            // The false parameter separates this path from stopManager, which sends true for the
            // same event.
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.MANAGER_STOPPED, false);
            
            Log.w("Jalrevik-NetService", "JalrevikNetworkManager.onServiceDisconnected - network manager is stopped");
        }
        finally
        {
            unlock();
        }
    }
    
    /**
     * Double-checked locking: the first read skips the class monitor once an instance exists, and
     * the second read inside stops two threads from each creating one. The context is used only
     * when an instance is created; later calls ignore their argument until stopManager clears the
     * singleton.
     */
    public static JalrevikNetworkManager getInstance(Context context)
    {
        if (inst == null)
        {
            synchronized (JalrevikNetworkManager.class)
            {
                if (inst == null)
                {
                    inst = new JalrevikNetworkManager(context);
                }
            }
        }

        return inst;
    }
    
    /**
     * The state helpers each take the lock, so this can block while another thread is starting,
     * stopping or dispatching.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("[");
        sb.append("jalrevikNetworkService=" + jalrevikNetworkService);
        sb.append(",");
        sb.append("isBound()=" + isBound());
        sb.append(",");
        sb.append("isManagerRunning()=" + isManagerRunning());
        sb.append(",");
        sb.append("isManagerStarting()=" + isManagerStarting());
        sb.append(",");
        sb.append("isManagerStopping()=" + isManagerStopping());
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * A started service keeps running after unbind until stopService is called, unlike one created
     * only through BIND_AUTO_CREATE.
     */
    private void startService()
    {
        Log.i("Jalrevik-NetService", "JalrevikNetworkManager.startService - starting service...");
        
        Intent serviceIntent = new Intent(context, JalrevikNetworkService.class);
        context.startService(serviceIntent);
        
        Log.i("Jalrevik-NetService", "JalrevikNetworkManager.startService - starting service...done");
    }
    
    /**
     * stopManager calls this only after unbinding, so no binding from this manager keeps the
     * service alive.
     */
    private void stopService()
    {
        Log.i("Jalrevik-NetService", "JalrevikNetworkManager.stopService - stopping service...");
        
        Intent serviceIntent = new Intent(context, JalrevikNetworkService.class);
        context.stopService(serviceIntent);
        
        Log.i("Jalrevik-NetService", "JalrevikNetworkManager.stopService - stopping service...done");
    }
    
    /**
     * Does nothing when already bound, so a repeated start cannot add a second binding for this
     * connection. Any exception from bindService becomes a JalrevikNetworkManagerException, and
     * isBound then stays false.
     */
    private void bind() throws JalrevikNetworkManagerException
    {
        if (isBound())
        {
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.bind - already bound to service, returning");
        }
        else
        {
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.bind - binding to service...");

            Intent serviceIntent = new Intent(context, JalrevikNetworkService.class);
            
            try
            {
                // BIND_AUTO_CREATE creates the service if it is not running. The connection
                // arrives later through onServiceConnected, not from this call.
                context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            }
            catch (Exception e)
            {
                throw new JalrevikNetworkManagerException("An error occurred binding to the service", e);
            }
            
            // Set after the call returns, so from here until onServiceConnected stores the service
            // the manager reports STARTING.
            isBound = true;

            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.bind - binding to service...done");
        }
    }
    
    /**
     * Does nothing when not bound; otherwise it unbinds and wraps any exception in a
     * JalrevikNetworkManagerException.
     */
    private void unbind() throws JalrevikNetworkManagerException
    {
        if (!isBound())
        {
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.unbind - already unbound from service, returning");
        }
        else
        {
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.unbind - unbinding from service...");
            
            try
            {
                context.unbindService(this);
            }
            catch (Exception e)
            {
                throw new JalrevikNetworkManagerException("An error occurred unbinding from the service", e);
            }
            finally 
            {
                // Cleared even when unbindService throws, so a failed unbind does not leave the
                // manager believing it still holds a binding.
                isBound = false;
            }
            
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.unbind - unbinding from service...done");
        }
    }
    
    /**
     * Reads the volatile flag without taking the lock.
     */
    private boolean isBound()
    {
        return isBound;
    }
    
    /**
     * No lock is taken here; the locking state helpers that call it get a consistent view because
     * they hold the lock.
     */
    private boolean isConnected()
    {
        return isBound() && jalrevikNetworkService != null;
    }
    
    /**
     * Example: after startManager returns, isBound is true and the service is still null, so this
     * returns true even though the flag has been reset.
     */
    private boolean isManagerStarting()
    {
        try
        {
            lock();
            
            // Bound but not yet connected also counts as starting
            return isManagerStarting || (isBound && jalrevikNetworkService == null);
        }
        finally
        {
            unlock();
        }
    }
    
    private boolean isManagerStopping()
    {
        try
        {
            lock();
            
            return isManagerStopping;
        }
        finally
        {
            unlock();
        }
    }
    
    /**
     * Running means connected with neither transition in progress. During stopManager the binding
     * and service stay set until unbind, so the stopping flag is what keeps this false.
     */
    private boolean isManagerRunning()
    {
        try
        {
            lock();
            
            return isConnected() && !isManagerStarting() && !isManagerStopping();
        }
        finally
        {
            unlock();
        }
    }
    
    /**
     * Called first by each pass-through method, so those calls fail with a state exception instead
     * of reaching a null service when the manager is not RUNNING.
     */
    private void verifyManager() throws JalrevikNetworkManagerStateException
    {
        if (!isManagerRunning())
        {
            throw new JalrevikNetworkManagerStateException("Jalrevik network manager is not bound or connected to the service");
        }
    }
    
    /**
     * Each event type fixes how many params it needs and their types and order. The casts below
     * throw ClassCastException or ArrayIndexOutOfBoundsException if a caller passes a different
     * shape. Booleans arrive autoboxed through the varargs and are unboxed by the Boolean casts.
     */
    private void dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT lifecycleEventType, Object... params)
    {
        // With no listener registered the event is only logged. It is not queued for listeners
        // added later.
        if (jalrevikNetworkManagerListeners.size() == 0)
        {
            Log.w("Jalrevik-NetService", "JalrevikNetworkManager.dispatchEvent - no listeners, dropping event [lifecycleEventType: " + lifecycleEventType + ", params: " + params + "]");
        }
        else
        {
            try
            {
                lock();
                
                // Listeners run under the manager lock, so a slow listener delays other threads'
                // state queries, start and stop. A listener must not add or remove manager
                // listeners during this loop, because the set's iterator would then throw
                // ConcurrentModificationException.
                for (JalrevikNetworkManagerListener listener : jalrevikNetworkManagerListeners)
                {
                    // A LIFETIME_EVENT value with no case here is skipped silently for each
                    // listener.
                    switch (lifecycleEventType)
                    {
                        case JALREVIK_MASTER_DISCOVERED:
                        {
                            listener.onJalrevikMasterDiscovered((Device) params[0]);
    
                            break;
                        }
                        case JALREVIK_MASTER_LOST:
                        {
                            listener.onJalrevikMasterLost((Device) params[0]);
    
                            break;
                        }
                        case UNREGISTERED_JALREVIK_MASTER_DISCOVERED:
                        {
                            listener.onUnregisteredJalrevikMasterDiscovered((Device) params[0]);

                            break;
                        }
                        case UNREGISTERED_JALREVIK_MASTER_LOST:
                        {
                            listener.onUnregisteredJalrevikMasterLost((Device) params[0]);

                            break;
                        }
                        case CONNECTED:
                        {
                            // Params are the connection id, the connection type and then the
                            // mobile flag, matching JalrevikNetworkListenerImpl.onConnected.
                            listener.onConnected((String) params[0], ((AndroidConnectivityMonitor.CONNECTION_TYPE) params[1]), ((Boolean) params[2]));
    
                            break;
                        }
                        case DIFFERENT_CONNECTION_PERMITTED:
                        {
                            listener.onDifferentConnectionPermitted((String) params[0], (String) params[1], ((AndroidConnectivityMonitor.CONNECTION_TYPE) params[2]), ((Boolean) params[3]));
    
                            break;
                        }
                        case DIFFERENT_CONNECTION_NOT_PERMITTED:
                        {
                            listener.onDifferentConnectionNotPermitted((String) params[0], (String) params[1], ((AndroidConnectivityMonitor.CONNECTION_TYPE) params[2]), ((Boolean) params[3]));
                            
                            break;
                        }
                        case NO_CONNECTION:
                        {
                            listener.onNoConnection((String) params[0], (Boolean) params[1], (Boolean) params[2]);
                            
                            break;
                        }
                        case NETWORK_CLIENT_STARTING:
                        {
                            listener.onNetworkClientStarting((Boolean) params[0], (Boolean) params[1]);
                            
                            break;
                        }
                        case NETWORK_CLIENT_STARTED:
                        {
                            listener.onNetworkClientStarted((Boolean) params[0], (Boolean) params[1], (Device) params[2]);
                            
                            break;
                        }
                        case NETWORK_CLIENT_STOPPING:
                        {
                            listener.onNetworkClientStopping((Boolean) params[0], (Boolean) params[1], (Boolean) params[2]);
    
                            break;
                        }
                        case NETWORK_CLIENT_STOPPED:
                        {
                            listener.onNetworkClientStopped((Boolean) params[0], (Boolean) params[1], (Boolean) params[2]);
    
                            break;
                        }
                        case NETWORK_CLIENT_LIFECYCLE_ERROR:
                        {
                            listener.onNetworkClientLifecycleError((Exception) params[0], (JalrevikNetworkListener.LIFECYCLE_EVENT) params[1]);
                            
                            break;
                        }
                        case MANAGER_STARTING:
                        {
                            listener.onNetworkManagerStarting();
                            
                            break;
                        }
                        case MANAGER_STARTED:
                        {
                            listener.onNetworkManagerStarted();
                            
                            break;
                        }
                        case MANAGER_STOPPING:
                        {
                            listener.onNetworkManagerStopping();
    
                            break;
                        }
                        case MANAGER_STOPPED:
                        {
                            // params[0] is true when sent from stopManager and false when sent
                            // from onServiceDisconnected.
                            listener.onNetworkManagerStopped((Boolean) params[0]);
                            
                            break;
                        }
                    }
                }
            }
            finally
            {
                unlock();
            }
        }
    }
    
    /**
     * Takes the lock, so it waits while an event is dispatched on another thread. A listener added
     * now receives only later events.
     */
    public void addJalrevikNetworkManagerListener(JalrevikNetworkManagerListener listener)
    {
        try
        {
            lock();
            
            jalrevikNetworkManagerListeners.add(listener);
        }
        finally
        {
            unlock();
        }
    }
    
    /**
     * Removing a listener that is not in the set does nothing.
     */
    public void removeJalrevikNetworkManagerListener(JalrevikNetworkManagerListener listener)
    {
        try
        {
            lock();
            
            jalrevikNetworkManagerListeners.remove(listener);
        }
        finally
        {
            unlock();
        }
    }
    
    /**
     * Checked in the order RUNNING, STARTING, STOPPING, otherwise NOT_RUNNING. Example: bound with
     * no service yet gives STARTING; after stopManager or a disconnect, isBound is false and the
     * service is null, which gives NOT_RUNNING.
     */
    public Constants.STATE getNetworkManagerState()
    {
        try
        {
            lock();
            
            if (isManagerRunning())
            {
                return Constants.STATE.RUNNING;
            }
            
            if (isManagerStarting())
            {
                return Constants.STATE.STARTING;
            }
            
            if (isManagerStopping())
            {
                return Constants.STATE.STOPPING;
            }
    
            return Constants.STATE.NOT_RUNNING;
        }
        finally
        {
            unlock();            
        }
    }
    
    /**
     * Returns quietly when already running or starting, and throws while a stop is in progress. It
     * only requests the binding, so on return the state is STARTING and MANAGER_STARTED follows
     * later from onServiceConnected.
     */
    public void startManager() throws JalrevikNetworkManagerException
    {
        try
        {
            lock();
            
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.startManager");
            
            // A second call while bound but not yet connected returns here, so bind is not
            // repeated.
            if (isManagerRunning() || isManagerStarting())
            {
                Log.i("Jalrevik-NetService", "JalrevikNetworkManager.startManager - network manager is already running or starting, returning");
    
                return;
            }
    
            // Reached when a listener notified during stopManager calls this on the same thread,
            // since the lock is reentrant and the stopping flag is then set.
            if (isManagerStopping())
            {
                throw new JalrevikNetworkManagerException("Unable to start network manager as the manager is currently stopping");
            }
    
            try
            {
                // Set before MANAGER_STARTING is dispatched so that listeners querying the state
                // during that event see STARTING.
                isManagerStarting = true;
                
                dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.MANAGER_STARTING);
                
                startService();
        
                bind();
    
                Log.i("Jalrevik-NetService", "JalrevikNetworkManager.startManager - network manager is bound, awaiting connection...");
            }
            finally
            {
                // Reset even if startService or bind throws. After a failed bind isBound stays
                // false, so the state falls back to NOT_RUNNING and a later startManager can
                // retry.
                isManagerStarting = false;
            }
        }
        finally
        {
            unlock();            
        }
    }
    
    /**
     * A stop proceeds only when the manager is RUNNING; in any other state the call returns
     * without doing anything. Teardown reverses the start: remove the service listener, unbind,
     * drop the service, stop the service, announce MANAGER_STOPPED and clear the singleton.
     */
    public void stopManager() throws JalrevikNetworkManagerException
    {
        try
        {
            lock();
            
            Log.i("Jalrevik-NetService", "JalrevikNetworkManager.stopManager");
            
            if (!isManagerRunning() || isManagerStopping())
            {
                Log.i("Jalrevik-NetService", "JalrevikNetworkManager.stopManager - network manager is already stopped or stopping, returning");
    
                return;
            }
    
            if (isManagerStarting())
            {
                throw new JalrevikNetworkManagerException("Unable to stop network manager as the manager is currently starting");
            }
    
            try
            {
                isManagerStopping = true;
                
                // Listeners see STOPPING here because the stopping flag is set while the binding
                // and service are still present.
                dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.MANAGER_STOPPING);
                
                // Detached first, so the inner listener is no longer registered on the service
                // when the binding goes away.
                if (jalrevikNetworkService != null)
                {
                    jalrevikNetworkService.removeJalrevikNetworkListener();
                }
        
                // If unbind throws, the exception leaves stopManager here. The service reference
                // and the singleton are kept, the service is not stopped, no MANAGER_STOPPED is
                // sent, and the finally below clears the stopping flag.
                unbind();
        
                jalrevikNetworkService = null;
        
                stopService();
                
                // Cleared before MANAGER_STOPPED so that listeners querying the state in that
                // callback see NOT_RUNNING rather than STOPPING.
                isManagerStopping = false;
                
                dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.MANAGER_STOPPED, true);
                
                // The next getInstance builds a new manager with a new lock, listener set and
                // inner listener. Listeners registered on this instance are not carried over.
                inst = null;
        
                Log.i("Jalrevik-NetService", "JalrevikNetworkManager.stopManager - network manager is stopped");
            }
            finally
            {
                isManagerStopping = false;
            }
        }
        finally
        {
            unlock();            
        }
    }
    
    /**
     * Exposes the manager's own lock so callers can group several manager calls atomically. Each
     * lock must be paired with an unlock on the same thread, as ReentrantLock requires.
     */
    public void lock()
    {
        lock.lock();
    }
    
    public void unlock()
    {
        lock.unlock();
    }
    
    /**
     * Turns the not-running state exception into false, so a stopped manager gives false instead
     * of throwing. Any client state other than RUNNING reported by the service also gives false.
     */
    public boolean isNetworkClientRunning()
    {
        try
        {
            return getNetworkClientState() == Constants.STATE.RUNNING;
        }
        catch (JalrevikNetworkManagerStateException e)
        {
            return false;
        }
    }
    
    /**
     * Throws JalrevikNetworkManagerStateException unless the manager is RUNNING. The pass-through
     * methods below follow the same rule before delegating to the service.
     */
    public Constants.STATE getNetworkClientState() throws JalrevikNetworkManagerStateException
    {
        verifyManager();
        
        return jalrevikNetworkService.getNetworkClientState();
    }
    
    public void cancelMasterSearch() throws JalrevikNetworkManagerStateException
    {
        verifyManager();
        
        jalrevikNetworkService.cancelMasterSearch();
    }
    
    /**
     * This and the methods below share one shape: verifyManager, then a direct call on the stored
     * service whose result and exceptions pass through unchanged.
     */
    public void addMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException
    {
        verifyManager();
        
        jalrevikNetworkService.addMediaDeviceEventListener(mediaDeviceEventListener);
    }
    
    public void removeMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException
    {
        verifyManager();
        
        jalrevikNetworkService.removeMediaDeviceEventListener(mediaDeviceEventListener);
    }

    public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getEmbeddedMediaSources();
    }

    public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getEmbeddedMediaPlayers();
    }

    public Set<Device> getUnregisteredJalrevikMasterDevices() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getUnregisteredJalrevikMasterDevices();
    }

    /**
     * The device and credentials go to the service unchanged; the manager stores none of them.
     */
    public UserResponse registerUnregisteredJalrevikMasterDevice(Device unregisteredJalrevikMasterDevice, String username, String password, String placeName) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.registerUnregisteredJalrevikMasterDevice(unregisteredJalrevikMasterDevice, username, password, placeName);
    }

    public Set<Device> getNonEmbeddedMediaSources(boolean useCacheOnly) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getNonEmbeddedMediaSources(useCacheOnly);
    }

    public Device getMediaSource(String uuid, boolean useCacheOnly) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getMediaSource(uuid, useCacheOnly);
    }

    public Set<Device> getNonEmbeddedMediaPlayers(boolean useCacheOnly) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getNonEmbeddedMediaPlayers(useCacheOnly);
    }

    public Device getMediaPlayer(String uuid, boolean useCacheOnly) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getMediaPlayer(uuid, useCacheOnly);
    }
    
    public BrowseResponse browse(BrowseRequest browseRequest) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.browse(browseRequest);
    }

    public void addMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.addMediaPlayerEventListener(mediaPlayerEventListener);
    }

    public void removeMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException
    {
        verifyManager();
        
        jalrevikNetworkService.removeMediaPlayerEventListener(mediaPlayerEventListener);
    }
    
    public DeviceCapabilities getDeviceCapabilities(String mediaPlayerUUID) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
    
        return jalrevikNetworkService.getDeviceCapabilities(mediaPlayerUUID);
    }
    
    public void playMedia(String mediaPlayerUUID, String resourceURI, String metadata) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.playMedia(mediaPlayerUUID, resourceURI, metadata);
    }
    
    public void resumeMedia(String mediaPlayerUUID) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.resumeMedia(mediaPlayerUUID);
    }
    
    public void pauseMedia(String mediaPlayerUUID) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.pauseMedia(mediaPlayerUUID);
    }
    
    public void stopMedia(String mediaPlayerUUID) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.stopMedia(mediaPlayerUUID);
    }
    
    /**
     * seekMillis goes to the service unchanged, with no range or sign check here; the same holds
     * for ffMedia below.
     */
    public void rewMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.rewMedia(mediaPlayerUUID, seekMillis);
    }
    
    public void ffMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.ffMedia(mediaPlayerUUID, seekMillis);
    }
    
    public VolumeInfo getVolumeInfo(String mediaPlayerUUID) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getVolumeInfo(mediaPlayerUUID);
    }
    
    /**
     * The volume value is passed through without any range check in this class.
     */
    public void setVolume(String mediaPlayerUUID, int volume) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.setVolume(mediaPlayerUUID, volume);
    }
    
    public PlayingResponse getPlayingResponse(String mediaPlayerUUID) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getPlayingResponse(mediaPlayerUUID);
    }
    
    public UserResponse login(String username, String password, String placeName) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException, JalrevikRestRequestException
    {
        verifyManager();
        
        return jalrevikNetworkService.login(username, password, placeName);
    }
    
    public UserResponse register(String username, String password, String placeName, String emailAddress, boolean marketingOptIn) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException, JalrevikRestRequestException
    {
        verifyManager();
        
        return jalrevikNetworkService.register(username, password, placeName, emailAddress, marketingOptIn);
    }

    public ShiftingResponse getRemoteSourcePlaces() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getRemoteSourcePlaces();
    }
    
    public ShiftingResponse getRemoteTargetPlaces() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getRemoteTargetPlaces();
    }

    public ShiftingResponse getConnections() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        return jalrevikNetworkService.getConnections();
    }
    
    public void createConnection(String sourceDomainId, String mediaSourceUUID, String userName, String targetDomainId) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.createConnection(sourceDomainId, mediaSourceUUID, userName, targetDomainId);
    }

    public void removeConnections(Set<CurrentShift> connections) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.removeConnections(connections);
    }
    
    public ChannelsResponse getUserChannels() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getUserChannels();
    }
    
    public ChannelsResponse getPublicChannels() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getPublicChannels();
    }
    
    public ChannelsResponse installChannel(ChannelMetadata channelMetadata) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.installChannel(channelMetadata);
    }
    
    public void removeChannel(ChannelMetadata channelMetadata) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        jalrevikNetworkService.removeChannel(channelMetadata);
    }
    
    public void sendPlayEvent(PlayEvent playEvent) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();
        
        jalrevikNetworkService.sendPlayEvent(playEvent);
    }
    
    public void sendDeviceDiscoveryEvent(DeviceDiscoveryEvent deviceDiscoveryEvent) throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        jalrevikNetworkService.sendDeviceDiscoveryEvent(deviceDiscoveryEvent);
    }

    public byte[] getMasterLogsZip() throws JalrevikNetworkManagerStateException, JalrevikNetworkServiceStateException, JalrevikNetworkServiceException
    {
        verifyManager();

        return jalrevikNetworkService.getMasterLogsZip();
    }
    
    /**
     * Turns each service callback into a LIFETIME_EVENT and its params, in the positions
     * dispatchEvent casts them from. Changing a parameter order here requires the same change in
     * the matching case there.
     */
    private class JalrevikNetworkListenerImpl implements JalrevikNetworkListener
    {
        @Override
        public void onJalrevikMasterDiscovered(Device jalrevikMasterDevice)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.JALREVIK_MASTER_DISCOVERED, jalrevikMasterDevice);
        }

        @Override
        public void onJalrevikMasterLost(Device jalrevikMasterDevice)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.JALREVIK_MASTER_LOST, jalrevikMasterDevice);
        }

        @Override
        public void onUnregisteredJalrevikMasterDiscovered(Device unregisteredJalrevikMasterDevice)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.UNREGISTERED_JALREVIK_MASTER_DISCOVERED, unregisteredJalrevikMasterDevice);
        }

        @Override
        public void onUnregisteredJalrevikMasterLost(Device unregisteredJalrevikMasterDevice)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.UNREGISTERED_JALREVIK_MASTER_LOST, unregisteredJalrevikMasterDevice);
        }
        
        /**
         * The boolean is autoboxed to Boolean in the varargs array and read back as params[2].
         */
        @Override
        public void onConnected(String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.CONNECTED, currentConnID, connectionType, isConnectionMobile);
        }
        
        @Override
        public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.DIFFERENT_CONNECTION_PERMITTED, lastConnID, currentConnID, connectionType, isConnectionMobile);
        }
        
        @Override
        public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.DIFFERENT_CONNECTION_NOT_PERMITTED, lastConnID, currentConnID, connectionType, isConnectionMobile);
        }
        
        @Override
        public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.NO_CONNECTION, lastConnID, isWiFiEnabled, hasAvailableMobileConnection);
        }
        
        @Override
        public void onNetworkClientStarting(boolean isRestart, boolean isRenew)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.NETWORK_CLIENT_STARTING, isRestart, isRenew);
        }
        
        @Override
        public void onNetworkClientStarted(boolean isRestart, boolean isRenew, Device jalrevikMasterDevice)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.NETWORK_CLIENT_STARTED, isRestart, isRenew, jalrevikMasterDevice);
        }
        
        @Override
        public void onNetworkClientStopping(boolean isRestart, boolean isRenew, boolean isConnected)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.NETWORK_CLIENT_STOPPING, isRestart, isRenew, isConnected);
        }
    
        @Override
        public void onNetworkClientStopped(boolean isRestart, boolean isRenew, boolean isConnected)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.NETWORK_CLIENT_STOPPED, isRestart, isRenew, isConnected);
        }
    
        /**
         * The exception comes first and the lifecycle event second, matching the casts in the
         * NETWORK_CLIENT_LIFECYCLE_ERROR case.
         */
        @Override
        public void onNetworkClientLifecycleError(Exception e, JalrevikNetworkListener.LIFECYCLE_EVENT lifecycleEvent)
        {
            dispatchEvent(JalrevikNetworkManagerListener.LIFETIME_EVENT.NETWORK_CLIENT_LIFECYCLE_ERROR, e, lifecycleEvent);
        }
    }
}
