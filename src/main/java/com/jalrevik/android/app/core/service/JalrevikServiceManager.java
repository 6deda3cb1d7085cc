package com.jalrevik.android.app.core.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.client.JalrevikService;
import com.jalrevik.android.client.JalrevikServiceClass;
import com.jalrevik.android.client.JalrevikServiceListener;
import com.jalrevik.android.client.Status;
import com.jalrevik.android.rpc.jalrevik.Channel;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.Shift;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.PlayerListener;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The jalrevik service manager is responsible for starting, stopping and binding to the Jalrevik service
 * and for forwarding calls to it.
 */
public final class JalrevikServiceManager implements ServiceConnection {

    /**
     * Service intents are implicit and carry only this action. startService, bindService and
     * stopService must all use the same action to reach the same service.
     */
    private static final String SERVICE_ACTION = "com.jalrevik.android.client.SKIFTACORE";

    // The single instance of this class
    private static volatile JalrevikServiceManager inst;

    // The reference to the Jalrevik service
    private JalrevikServiceClass jalrevikService;

    // The reference to the current user
    private User thisUser;

    // The reference to the current domain
    private Domain thisDomain;

    // A flag indicating if a user is logged into the service
    private boolean isLoggedIn = false;

    // The application context
    private Context context;

    // The callbacks for the service binder
    private List<ServiceBinderCallback> callbacks;

    // A flag indicating if the Jalrevik service is currently trying to shutdown
    private boolean isServiceShuttingDown;

    /**
     * The list is synchronized so add and remove are safe across threads. Iteration still needs
     * its own lock on the list, as done in the connection callbacks.
     */
    private JalrevikServiceManager(Context context) {
        this.context = context;
        this.callbacks = Collections.synchronizedList(new ArrayList<ServiceBinderCallback>());
    }

    /**
     * Returns a singleton instance of this class
     *
     * @param context the android application context
     * @return a singleton instance of this class
     */
    public static JalrevikServiceManager getInstance(Context context) {
        // Only the context from the first call is kept. Later calls return the same instance and
        // ignore their argument. The context is held for the life of the singleton, so an
        // application context fits better than an activity.
        if (null == inst) {
            synchronized (JalrevikServiceManager.class) {
                if (null == inst) {
                    inst = new JalrevikServiceManager(context);
                }
            }
        }
        return inst;
    }

    /**
     * Returns a boolean flag indicating if the manager is bound to the Jalrevik service
     *
     * @return true if bound, false otherwise
     */
    public boolean isBound() {
        return jalrevikService != null;
    }

    /**
     * Binds the service to this activity
     *
     * @throws JalrevikServiceException if an error occurs binding to the service
     */
    private synchronized void bind()
            throws JalrevikServiceException {
        if (isBound()) {
            Log.i("Jalrevik-App", "JalrevikServiceManager.bind - already bound to service, returning");
        } else {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(SERVICE_ACTION);
            serviceIntent.setPackage(this.context.getPackageName());
            try {
                // Flags 0 means this binding does not create the service. It connects only once
                // the service has been started, which is why startService() starts first and binds
                // second. bindService only requests the connection: jalrevikService stays null, and
                // isBound() stays false, until onServiceConnected runs.
                this.context.bindService(serviceIntent, this, 0);
            } catch (Exception e) {
                throw new JalrevikServiceException("An error occurred binding to the service", e);
            }
        }
    }

    /**
     * Unbinds from the service
     *
     * @throws JalrevikServiceShutdownException if an error occurs unbinding from the service
     */
    private synchronized void unbind()
            throws JalrevikServiceShutdownException {
        if (isBound() == false) {
            Log.i("Jalrevik-App", "JalrevikServiceManager.unbind - already unbound from service, returning");
        } else {
            Log.i("Jalrevik-App", "JalrevikServiceManager.unbind - unbinding from service...");
            try {
                this.context.unbindService(this);
            } catch (Exception e) {
                throw new JalrevikServiceShutdownException(
                        "An error occurred unbinding from the service", e);
            } finally {
                // jalrevikService is cleared even when unbindService throws. isBound() therefore
                // always reports false after this method, whatever the outcome.
                this.jalrevikService = null;
            }
            Log.i("Jalrevik-App", "JalrevikServiceManager.unbind - unbinding from service...done");
        }
    }

    /**
     * Shorthand method to login using the stored userName and password
     * and then load the domain information
     *
     * @throws JalrevikServiceException if the credentials are missing or if the user cant log in
     */
    private void login()
            throws JalrevikServiceException {
        Log.i("Jalrevik-App", "JalrevikServiceManager.login - not logged in, attempting to login...");
        // Stored credentials are used only after an explicit login has validated them. This path
        // never prompts, so missing or empty stored values end in an exception rather than a
        // remote call.
        if (PreferencesUtils.isCredentialsValidated(this.context) == false) {
            throw new JalrevikServiceException(
                    "The login method must be directly called first to validate the user credentials");
        }
        String username = PreferencesUtils.getUserName(this.context);
        if (username == null || username.length() == 0) {
            throw new JalrevikServiceException(
                    "The username can not by null or zero length");
        }
        String password = PreferencesUtils.getPassword(this.context);
        if (password == null || password.length() == 0) {
            throw new JalrevikServiceException(
                    "The password can not by null or zero length");
        }
        // The public login sets isLoggedIn to true only when it gets a non-null user. Checking
        // thisUser before getDomain() matters: with a null user, getDomain() would see isLoggedIn
        // false and call this method again.
        login(username, password);
        if (this.thisUser == null) {
            throw new JalrevikServiceException("Unable to log into the Jalrevik service, returned user is null");
        }

        // Get the domain information for the device
        getDomain();
        if (this.thisDomain == null) {
            throw new JalrevikServiceException(
                    "Jalrevik service returned a null domain for this domain");
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.login - logged in, thisUser: " + this.thisUser + ", thisDomain: " + this.thisDomain);
    }

    /**
     * This method ensures that the manager is bound and that the Jalrevik service is running
     *
     * @throws JalrevikServiceException if an error occurs in the process
     */
    private void checkService()
            throws JalrevikServiceException {
        // bind() only requests a connection; it does not wait for it. If the binding has not
        // completed, jalrevikService is still null, isServiceRunning() is false, and this method
        // throws.
        if (isBound() == false) {
            bind();
        }
        if (isServiceRunning() == false) {
            throw new JalrevikServiceException("Jalrevik service not running");
        }
    }

    /**
     * Starts the jalrevik service
     *
     * @throws JalrevikServiceStartupException if an error occurs in the process
     */
    public void startService()
            throws JalrevikServiceStartupException {
        // When already running and bound, this returns without binding again. When not bound,
        // isServiceRunning() is false, so the start intent is sent again before binding.
        if (isServiceRunning() == true) {
            Log.i("Jalrevik-App", "JalrevikServiceManager.startService - Jalrevik service already started, returning");
        } else {
            Log.i("Jalrevik-App", "JalrevikServiceManager.startService - starting Jalrevik service...");
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(SERVICE_ACTION);
            serviceIntent.setPackage(this.context.getPackageName());
            this.context.startService(serviceIntent);
            Log.i("Jalrevik-App", "JalrevikServiceManager.startService - starting Jalrevik service...success");

            // Bind to the service
            try {
                bind();
            } catch (JalrevikServiceException sse) {
                throw new JalrevikServiceStartupException(
                        "An error occurred binding to the service", sse);
            }
            Log.i("Jalrevik-App", "JalrevikServiceManager.startService - starting Jalrevik service...done");
        }
    }

    /**
     * Stops this running instance of the Jalrevik service
     *
     * @throws JalrevikServiceShutdownException if an error occurs in the process
     */
    public void stopService()
            throws JalrevikServiceShutdownException {
        // isServiceRunning() returns false whenever the manager is unbound. So this method does
        // nothing unless a binding exists, even if the service process was started.
        if (isServiceRunning() == false) {
            Log.i("Jalrevik-App", "JalrevikServiceManager.stopService - Jalrevik service already stopped, returning");
        } else {
            Log.i("Jalrevik-App", "JalrevikServiceManager.stopService - stopping Jalrevik service...");
            // While this flag is set, isServiceRunning() reports false even if the remote service
            // still answers true. As a result checkService() rejects new calls during shutdown.
            // The flag is cleared after the wait loop, whatever the outcome.
            this.isServiceShuttingDown = true;

            // First unbind (if needed)
            if (this.jalrevikService != null) {
                // Unbinding drops our connection before the stop request is sent. It also clears
                // jalrevikService, so later isServiceRunning() calls report false until a new bind
                // completes. isLoggedIn is reset so the next call that needs a session logs in
                // again.
                try {
                    unbind();
                } catch (JalrevikServiceShutdownException sse) {
                    Log.e("Jalrevik-App", "An error occurred unbinding from the service", sse);
                }
                this.isLoggedIn = false;
            }
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(SERVICE_ACTION);
            serviceIntent.setPackage(this.context.getPackageName());
            this.context.stopService(serviceIntent);
            Log.i("Jalrevik-App", "JalrevikServiceManager.stopService - stopping Jalrevik service initiated, waiting for service to stop...");

            // Wait until the service has stopped
            while (JalrevikService.isServiceRunning() == true && JalrevikService.isServiceShutdownFailed() == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // Ignore
                }
            }
            this.isServiceShuttingDown = false;
            // The result is judged from the static state of the service class, not from the
            // binding, which has already been released above. A service that is still running, or
            // a reported shutdown failure, both end in an exception.
            if (JalrevikService.isServiceRunning() == true || JalrevikService.isServiceShutdownFailed() == true) {
                Log.i("Jalrevik-App", "JalrevikServiceManager.stopService - stopping Jalrevik service...failed");
                throw new JalrevikServiceShutdownException(
                        "Stopping Jalrevik service failed");
            } else {
                Log.i("Jalrevik-App", "JalrevikServiceManager.stopService - stopping Jalrevik service...success");
            }
            Log.i("Jalrevik-App", "JalrevikServiceManager.stopService - stopping Jalrevik service...done");
        }
    }

    /**
     * Stops all services
     *
     * @throws Exception if an error occurs stopping any of the services
     */
    public void stopAllServices()
            throws Exception {
        Log.i("Jalrevik-App", "JalrevikServiceManager.stopAllServices - stopping all services...");
        try {
            Log.i("Jalrevik-App", "JalrevikServiceManager.stopAllServices - stopping media player service");
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.jalrevik.android.JALREVIK_AUDIO_MEDIA_PLAYER");
            serviceIntent.setPackage(this.context.getPackageName());
            try {
                this.context.stopService(serviceIntent);
            } catch (Exception e) {
                throw new MediaPlayerException(
                        "An error occurred stopping the media player service", e);
            }
        } finally {
            // finally makes sure the Jalrevik service is stopped even when stopping the media player
            // fails. If both steps throw, the exception from stopService() replaces the media
            // player one.
            stopService();
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.stopAllServices - stopping all services...done");
    }

    /**
     * Overidden method to invoke on service connection
     *
     * @param name    the component name (i.e. the activity)
     * @param service the binder reference from the service
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("Jalrevik-App", "JalrevikServiceManager.onServiceConnected - name: " + name + ", service: " + service);

        // Convert the service binder into an interface that advertises the functionality
        // exposed by the remote process
        this.jalrevikService = JalrevikServiceClass.Stub.asInterface(service);

        // Inform all interested UI components
        synchronized (this.callbacks) {
            for (ServiceBinderCallback sbc : this.callbacks) {
                sbc.isBound();
            }
        }
    }

    /**
     * Overidden method to invoke on service disconnection
     *
     * @param name the component name (i.e. the activity)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("Jalrevik-App", "JalrevikServiceManager.onServiceDisconnected - name: " + name);
        // Clearing the session flag makes the next call that needs a session log in again over the
        // new connection. thisUser and thisDomain keep their old values until that login replaces
        // them.
        this.jalrevikService = null;
        this.isLoggedIn = false;

        // Inform all interested UI components
        synchronized (this.callbacks) {
            for (ServiceBinderCallback sbc : this.callbacks) {
                sbc.isUnbound();
            }
        }
    }

    /**
     * Stops the service
     *
     * @throws JalrevikServiceShutdownException if an error occurs stopping the service
     */
    public void close()
            throws JalrevikServiceShutdownException {
        // Closing does no more than stop the service. Unbinding happens inside stopService() only
        // while a connection exists.
        stopService();
    }

    /**
     * Adds a callback so that service state changes (e.g. bind and unbind) can be passed to the UI
     *
     * @param cb
     */
    public void addServiceBinderListener(ServiceBinderCallback cb) {
        synchronized (this.callbacks) {
            this.callbacks.add(cb);
        }
    }

    /**
     * Removes a callback
     *
     * @param cb
     */
    public void removeServiceBinderListener(ServiceBinderCallback cb) {
        synchronized (this.callbacks) {
            this.callbacks.remove(cb);
        }
    }

    /**
     * This method determines if the current Jalrevik service is running
     *
     * @return true if the service is running
     */
    public boolean isServiceRunning() {
        if (this.jalrevikService != null) {
            try {
                // This returns false in three cases: when not bound, when the remote call fails
                // (the failure is only logged), or while stopService() is in progress.
                return this.jalrevikService.isServiceRunning() && !this.isServiceShuttingDown;
            } catch (RemoteException re) {
                Log.e("Jalrevik-App", "Unable to get service state: " + re.getMessage(), re);
            }
        }

        return false;
    }

    /*########## User and Authentication ##########*/

    /**
     * @param username     the username or email address account
     * @param password     the password in plain text
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#login
     */
    public User login(String username, String password)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.login - params, username: " + username + ", password: xxxxxxxx");

        try {
            // A fresh Status is filled in by the remote call. Any code other than 200 is raised as
            // JalrevikRemoteException, even when a value came back.
            Status status = new Status();
            // thisUser is assigned before the status is checked. A non-200 status therefore leaves
            // whatever the service returned in thisUser, and isLoggedIn keeps its previous value.
            this.thisUser = jalrevikService.login(status, username, password);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [login(username, password)]",
                    re);
        }
        // A successful status with a null user still counts as not logged in. Methods that check
        // isLoggedIn will then try the stored-credential login.
        if (this.thisUser != null) {
            this.isLoggedIn = true;
        } else {
            this.isLoggedIn = false;
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.login - response, thisUser: " + this.thisUser);
        return this.thisUser;
    }

    /**
     * @param username     the username
     * @param password     the password
     * @param emailAddress the email address
     * @param marketingOptIn
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#signupUser
     */
    public User signupUser(String username, String password, String emailAddress, boolean marketingOptIn)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.signupUser - params, username: " + username + ", password: xxxxxxxx, emailAddress: " + emailAddress);

        try {
            Status status = new Status();
            // This replaces thisUser but never sets isLoggedIn. A later call that needs a session
            // still goes through login().
            this.thisUser = jalrevikService.signupUser(status, username, password, emailAddress, marketingOptIn);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [signupUser(username, password, emailAddress)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.signupUser - response, thisUser: " + this.thisUser);
        return this.thisUser;
    }

    /**
     * @return this device's / user's domain information
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getLocalDomainId()
     */
    public Domain getDomain()
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            // The private login() itself calls getDomain(). By then isLoggedIn is already true, so
            // that nested call skips this branch and does not recurse. On first use the domain is
            // therefore fetched twice: once inside login() and once below.
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.getDomain - params");

        try {
            this.thisDomain = jalrevikService.getLocalDomainId();
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getLocalDomainId()]",
                    re);
        }
        // A null domain is treated as an error here and in login(). Callers never receive null
        // from this method.
        if (this.thisDomain == null) {
            throw new JalrevikServiceException(
                    "Jalrevik service returned a null domain for this domain");
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getDomain - response, thisDomain: " + this.thisDomain);
        return this.thisDomain;
    }

    /*########## UPnP Devices ##########*/

    /**
     * @param upnpDeviceListener
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#addUPnPDeviceListener(com.jalrevik.android.rpc.upnp.UPnPDeviceListener)
     */
    public void addUPnPDeviceListener(UPnPDeviceListener upnpDeviceListener)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.addUPnPDeviceListener - upnpDeviceListener: " + upnpDeviceListener);

        try {
            this.jalrevikService.addUPnPDeviceListener(upnpDeviceListener);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [addUPnPDeviceListener(upnpDeviceListener)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.addUPnPDeviceListener - response");
    }

    /**
     * @param upnpDeviceListener
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#removeUPnPDeviceListener(com.jalrevik.android.rpc.upnp.UPnPDeviceListener)
     */
    public void removeUPnPDeviceListener(UPnPDeviceListener upnpDeviceListener)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.removeUPnPDeviceListener - upnpDeviceListener: " + upnpDeviceListener);

        try {
            this.jalrevikService.removeUPnPDeviceListener(upnpDeviceListener);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [removeUPnPDeviceListener(upnpDeviceListener)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.removeUPnPDeviceListener - response");
    }

    /**
     * @return the list of local media sources
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getLocalUPnPDevices(java.lang.String)
     */
    public List<Device> getLocalMediaSources()
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.getLocalMediaSources - no params");

        List<Device> localMediaSourcesList;
        try {
            // The UPnP media server device type is passed without a version suffix. The same
            // lookup with the renderer type is used for media players.
            localMediaSourcesList = jalrevikService.getLocalUPnPDevices(
                    "urn:schemas-upnp-org:device:MediaServer");
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getLocalMediaSources(Device.TYPE_MEDIA_SERVER)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getLocalMediaSources - response, localMediaSourcesList: " + localMediaSourcesList);
        return localMediaSourcesList;
    }

    /**
     * @param uuid
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getLocalUPnPDevice(java.lang.String)
     */
    public Device getLocalUPnPDevice(String uuid)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.getLocalUPnPDevice - uuid: " + uuid);

        Device localUPnPDevice;
        try {
            localUPnPDevice = jalrevikService.getLocalUPnPDevice(uuid);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getLocalUPnPDevice(uuid)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getLocalUPnPDevice - response, localUPnPDevice: " + localUPnPDevice);
        return localUPnPDevice;
    }

    /**
     * @return the list of local mediaPlayers
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getLocalUPnPDevices(java.lang.String)
     */
    public List<Device> getLocalMediaPlayers()
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.getLocalMediaPlayers - no params");

        List<Device> localMediaPlayersList;
        try {
            localMediaPlayersList = jalrevikService.getLocalUPnPDevices(
                    "urn:schemas-upnp-org:device:MediaRenderer");
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getLocalMediaPlayers(Device.TYPE_MEDIA_RENDERER)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getLocalMediaPlayers - response, localMediaPlayersList: " + localMediaPlayersList);
        return localMediaPlayersList;
    }

    /*########## Places ##########*/

    /**
     * @return the list of source places
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getAllMediaSources
     */
    public List<Domain> getRemoteSourcePlaces()
            throws JalrevikServiceException {
        // Browse, search, player and preference calls only need a running service. Place, channel
        // install/list and shift calls also need a session, so they log in first.
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.getRemoteSourcePlaces - no params");

        // Do the remote call
        Status status = new Status();
        List<Domain> remoteSourcePlacesList;
        try {
            remoteSourcePlacesList = jalrevikService.getAllMediaSources(status);
            // Login runs first when needed, so these calls always carry an authenticated session.
            // A non-200 status is raised as JalrevikRemoteException instead of returning the list.
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getRemoteSourcePlaces()]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getRemoteSourcePlaces - response, remoteSourcePlacesList: " + remoteSourcePlacesList);
        return remoteSourcePlacesList;
    }

    /**
     * @return the list of target player places
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getAllTargetPlaces
     */
    public List<User> getRemoteTargetPlaces()
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.getRemoteTargetPlaces - params, thisDomain: " + this.thisDomain);

        // Do the remote call
        Status status = new Status();
        List<User> remoteTargetPlacesList;
        try {
            // thisDomain comes from the most recent getDomain(), which login() runs. It is passed
            // as the domain whose target places are listed.
            remoteTargetPlacesList = jalrevikService.getAllTargetPlaces(status, this.thisDomain);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getRemoteTargetPlaces(thisDomain)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getRemoteTargetPlaces - response, remoteTargetPlacesList: " + remoteTargetPlacesList);
        return remoteTargetPlacesList;
    }

    /*########## Channels ##########*/

    /**
     * @return the list of channel preferences (as serialised xml fragments)
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getChannelPreferencesXML()
     */
    public List<String> getChannelPreferences()
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.getChannelPreferences - no params");

        List<String> channelPreferencesXML;
        try {
            channelPreferencesXML = this.jalrevikService.getChannelPreferencesXML();
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getChannelPreferences()]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getChannelPreferences - response, channelPrefs: " + channelPreferencesXML);
        return channelPreferencesXML;
    }

    /**
     * @return the list of media source channels
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getAllChannels
     */
    public List<Channel> getSourceChannels()
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.getSourceChannels - no params");

        // Do the remote call
        Status status = new Status();
        List<Channel> sourceChannelsList;
        try {
            // The category string selects which set of channels is returned. The player list below
            // passes "media player" to the same remote method.
            sourceChannelsList = jalrevikService.getAllChannels(status,
                    "media source");
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getAllChannels(Channel.BOOSTER_CATEGORY_SOURCE)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getSourceChannels - response, sourceChannelsList: " + sourceChannelsList);
        return sourceChannelsList;
    }

    /**
     * @return the list of media player channels
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getAllChannels
     */
    public List<Channel> getDestChannels()
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.getDestChannels - no params");

        // Do the remote call
        Status status = new Status();
        List<Channel> destChannelsList;
        try {
            destChannelsList = jalrevikService.getAllChannels(status,
                    "media player");
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getAllChannels(Channel.BOOSTER_CATEGORY_PLAYER)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getDestChannels - response, destChannelsList: " + destChannelsList);
        return destChannelsList;
    }

    /**
     * @param channel
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#installChannel
     */
    public void installChannel(Channel channel)
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.installChannel - params, channel: " + channel);

        // Install
        Status status = new Status();
        try {
            this.jalrevikService.installChannel(status, channel);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [installChannel(channel)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.installChannel - response");
    }

    /**
     * @param channel
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#removeChannel
     */
    public void uninstallChannel(Channel channel)
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.uninstallChannel - params, channel: " + channel);

        // Uninstall
        Status status = new Status();
        try {
            this.jalrevikService.removeChannel(status, channel);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [removeChannel(channel)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.uninstallChannel - response");
    }

    /*########## Shifts ##########*/

    /**
     * @return this domain's current shifts
     * @see com.jalrevik.android.client.JalrevikServiceClass#getCurrentShifts
     * @throws JalrevikServiceException
     */
    public List<Shift> getCurrentShifts()
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.getCurrentShifts - params");

        // Do the remote call
        Status status = new Status();
        List<Shift> currentShifts;
        try {
            currentShifts = jalrevikService.getCurrentShifts(status);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getCurrentShifts()]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getCurrentShifts - response, currentShifts: " + currentShifts);
        return currentShifts;
    }

    /**
     * @param shiftType    the type of shift
     * @param sourceDomain the source domain to shift from
     * @param sourceDevice the source device
     * @param targetUser   the user that owns the target device
     * @param targetDomain the target domain to shift to
     * @see com.jalrevik.android.client.JalrevikServiceClass#startShifting
     * @throws JalrevikServiceException
     */
    public void shift(int shiftType, Domain sourceDomain, Device sourceDevice,
                      User targetUser, Domain targetDomain)
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        // Set the default values params for each shift type
        switch (shiftType) {
            case 2:
                targetUser = this.thisUser;
                targetDomain = this.thisDomain;
                break;
            case 3:
                sourceDomain = this.thisDomain;
                break;
            default:
                // No set or unknown types of shifts
                break;
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.shift - params, shiftType: " + shiftType + ", sourceDomain: " + sourceDomain + ", sourceDevice: " + sourceDevice + ", targetUser: " + targetUser + ", targetDomain: " + targetDomain);

        // Do the remote call
        Status status = new Status();
        try {
            // The remote method takes its arguments in a different order from this method's
            // parameters: source domain, target user, target domain, then source device last.
            jalrevikService.startShifting(status, sourceDomain, targetUser, targetDomain,
                    sourceDevice);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [startShifting(sourceDomain, targetUser, targetDomain, sourceDevice)]",
                    re);
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.shift - response");
    }

    /**
     * @param shift
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#stopShifting
     */
    public void unshift(Shift shift)
            throws JalrevikServiceException {
        checkService();

        // Login first if needed
        if (this.isLoggedIn == false) {
            login();
        }

        Log.i("Jalrevik-App", "JalrevikServiceManager.unshift - params, shift: " + shift);

        // Do the remote call
        Status status = new Status();
        try {
            this.jalrevikService.stopShifting(status, shift);
            if (status.getStatusCode() != 200) {
                throw new JalrevikRemoteException(status);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [stopShifting(shift)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.unshift - response");
    }

    /*########## DIDL ##########*/

    /**
     * @param sourceDevice the source device
     * @param id           the id of the container to browse
     * @see com.jalrevik.android.client.JalrevikServiceClass#browse(com.jalrevik.android.rpc.upnp.Device, java.lang.String)
     * @throws JalrevikServiceException
     */
    public List<DIDLObject> browse(Device sourceDevice, String id)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.browse - params, sourceDevice: " + sourceDevice + ", id: " + id);
        List<DIDLObject> upnpObjects;
        try {
            upnpObjects = this.jalrevikService.browse(sourceDevice, id);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [browse(sourceDevice, id)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.browse - response, upnpObjects: " + upnpObjects);
        return upnpObjects;
    }

    /**
     * @param sourceDevice         the source device
     * @param searchString         the search string
     * @param id                   the id of the container to browse
     * @param isLimitSearchResults the limit search flag
     * @see com.jalrevik.android.client.JalrevikServiceClass#searchParameterized
     * @throws JalrevikServiceException
     */
    public List<DIDLObject> search(Device sourceDevice, String searchString, String id,
                                   boolean isLimitSearchResults)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.search - params, sourceDevice: " + sourceDevice +
                ", searchString: " + searchString + ", id: " + id + ", " +
                "limitResults: " + isLimitSearchResults);
        // Do the remote call
        List<DIDLObject> upnpObjects;
        try {
            // The start index is always 0. The count is 100 when results are limited and 0
            // otherwise.
            upnpObjects = this.jalrevikService.searchParameterized(sourceDevice, searchString,
                    id, 0L, isLimitSearchResults ? 100L : 0L);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [search(sourceDevice, searchString, id, limitResults)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.search - response, upnpObjects: " + upnpObjects);
        return upnpObjects;
    }

    /*########## Players ##########*/

    /**
     * @param dev            the player
     * @param playerListener the player listener
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#addPlayerListener(com.jalrevik.android.rpc.upnp.Device, com.jalrevik.android.rpc.upnp.PlayerListener)
     */
    public void addPlayerListener(Device dev, PlayerListener playerListener)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.addPlayerListener - params, device: " + dev + ", playerListener: " + playerListener);
        try {
            this.jalrevikService.addPlayerListener(dev, playerListener);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [addPlayerListener(dev, playerListener)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.addPlayerListener - response");
    }

    /**
     * @param listener the listener to remove
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#removePlayerListener(com.jalrevik.android.rpc.upnp.Device, com.jalrevik.android.rpc.upnp.PlayerListener)
     */
    public void removePlayerListener(Device dev, PlayerListener listener)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.removePlayerListener - params, dev, listener: " + listener);
        try {
            // With no connection, removal is skipped silently, so no exception is raised for a
            // listener that cannot be reached.
            if (this.jalrevikService != null) {
                this.jalrevikService.removePlayerListener(dev, listener);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [removePlayerListener(dev, playerListener]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.removePlayerListener - response");
    }

    /**
     * @param dev the device to check playing status for
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#isPlaying(com.jalrevik.android.rpc.upnp.Device)
     */
    public boolean isPlaying(Device dev)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.isPlaying - params, null");
        try {
            // No login is needed. The answer comes straight from the service for the given device.
            boolean ret = this.jalrevikService.isPlaying(dev);
            Log.i("Jalrevik-App", "JalrevikServiceManager.pisPlaying - response");
            return ret;
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [isPlaying(null)]",
                    re);
        }
    }

    /**
     * @param dev
     * @param item
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#playItem(com.jalrevik.android.rpc.upnp.Device, com.jalrevik.android.rpc.upnp.cdir.Item)
     */
    public void playItem(Device dev, Item item)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.playItem - params, dev: " + dev + ", item: " + item);
        try {
            this.jalrevikService.playItem(dev, item);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [playItem(dev, item)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.playItem - response");
    }

    /**
     * @param dev
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#play(com.jalrevik.android.rpc.upnp.Device)
     */
    public void play(Device dev)
            throws JalrevikServiceException {
        checkService();
        Log.i("Jalrevik-App", "JalrevikServiceManager.play - params, dev: " + dev);
        try {
            this.jalrevikService.play(dev);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [play(dev)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.play - response");
    }

    /**
     * @param dev
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#pause(com.jalrevik.android.rpc.upnp.Device)
     */
    public void pause(Device dev)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.pause - params, dev: " + dev);
        try {
            this.jalrevikService.pause(dev);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [pause(dev)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.pause - response");
    }

    /**
     * @param dev
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#stop(com.jalrevik.android.rpc.upnp.Device)
     */
    public void stop(Device dev)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.stop - params, dev: " + dev);
        try {
            this.jalrevikService.stop(dev);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [stop(dev)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.stop - response");
    }

    /**
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#stopAll()
     */
    public void stopAllPlayers()
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.stopAllPlayers - params, null");
        try {
            this.jalrevikService.stopAll();
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [stopAll()]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.stopAllPlayers - response");
    }

    /**
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#volumeUp(com.jalrevik.android.rpc.upnp.Device)
     */
    public void volumeUp(Device dev)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.volumeUp - params, dev: " + dev);
        try {
            this.jalrevikService.volumeUp(dev);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [volumeUp(dev)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.volumeUp - response");
    }

    /**
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#volumeDown(com.jalrevik.android.rpc.upnp.Device)
     */
    public void volumeDown(Device dev)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.volumeDown - params, dev: " + dev);
        try {
            this.jalrevikService.volumeDown(dev);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [volumeDown(dev)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.volumeDown - response");
    }

    /**
     * @param item
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#getMatchingMedia(java.lang.String, com.jalrevik.android.rpc.upnp.cdir.Item)
     */
    public List<Res> getMatchingMedia(String playerProtocolInfo, Item item)
            throws JalrevikServiceException {
        checkService();

        Log.i("Jalrevik-App", "JalrevikServiceManager.getMatchingMedia - params, playerProtocolInfo: " + playerProtocolInfo + ", item: " + item);

        List<Res> matchingResList;
        try {
            matchingResList = this.jalrevikService.getMatchingMedia(playerProtocolInfo, item);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getMatchingMedia(playerProtocolInfo, item)]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getMatchingMedia - response, matchingResList: " + matchingResList);
        return matchingResList;
    }

    /**
     * Sets a boolean preference
     *
     * @param key   the key value
     * @param value the value
     * @throws JalrevikServiceException
     */
    public void setBooleanPreference(String key, boolean value)
            throws JalrevikServiceException {
        checkService();

        // The preference setters neither log in nor log the value. They forward key and value to
        // the service unchanged.
        try {
            this.jalrevikService.setBooleanPreference(key, value);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [setBooleanPreference]",
                    re);
        }
    }

    /**
     * Sets a float preference
     *
     * @param key   the key value
     * @param value the value
     * @throws JalrevikServiceException
     */
    public void setFloatPreference(String key, float value)
            throws JalrevikServiceException {
        checkService();

        try {
            this.jalrevikService.setFloatPreference(key, value);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [setFloatPreference]",
                    re);
        }
    }

    /**
     * Sets a int preference
     *
     * @param key   the key value
     * @param value the value
     * @throws JalrevikServiceException
     */
    public void setIntPreference(String key, int value)
            throws JalrevikServiceException {
        checkService();

        try {
            this.jalrevikService.setIntPreference(key, value);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [setIntPreference]",
                    re);
        }
    }

    /**
     * Sets a long preference
     *
     * @param key   the key value
     * @param value the value
     * @throws JalrevikServiceException
     */
    public void setLongPreference(String key, long value)
            throws JalrevikServiceException {
        checkService();

        try {
            this.jalrevikService.setLongPreference(key, value);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [setLongPreference]",
                    re);
        }
    }

    /**
     * Sets a String preference
     *
     * @param key   the key value
     * @param value the value
     * @throws JalrevikServiceException
     */
    public void setStringPreference(String key, String value)
            throws JalrevikServiceException {
        checkService();

        try {
            this.jalrevikService.setStringPreference(key, value);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [setStringPreference]",
                    re);
        }
    }

    /*########## Jalrevik listener methods ##########*/

    /**
     * @param jalrevikServiceListener the jalrevikServiceListener
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#addJalrevikServiceListener(com.jalrevik.android.client.JalrevikServiceListener)
     */
    public void addJalrevikServiceListener(JalrevikServiceListener jalrevikServiceListener)
            throws JalrevikServiceException {
        // Unlike the other remote calls, this one requires only a binding, not a running service.
        // jalrevikService is set asynchronously in onServiceConnected, so it can still be null
        // immediately after bind().
        if (isBound() == false) {
            bind();
        }
        if (this.jalrevikService == null) {
            throw new JalrevikServiceException("Jalrevik service not bound");
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.addJalrevikServiceListener - adding jalrevik service listener: " + jalrevikServiceListener);
        try {
            this.jalrevikService.addJalrevikServiceListener(jalrevikServiceListener);
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [login(username, password)]",
                    re);
        }
    }

    /**
     * @param jalrevikServiceListener the jalrevikServiceListener
     * @throws JalrevikServiceException
     * @see com.jalrevik.android.client.JalrevikServiceClass#removeJalrevikServiceListener(com.jalrevik.android.client.JalrevikServiceListener)
     */
    public void removeJalrevikServiceListener(JalrevikServiceListener jalrevikServiceListener)
            throws JalrevikServiceException {
        if (isBound() == false) {
            bind();
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.removeJalrevikServiceListener - removing jalrevik service listener: " + jalrevikServiceListener);
        try {
            // Removal is skipped silently when no connection exists yet.
            if (this.jalrevikService != null) {
                this.jalrevikService.removeJalrevikServiceListener(jalrevikServiceListener);
            }
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [removeJalrevikServiceListener(jalrevikServiceListener)]",
                    re);
        }
    }

    /**
     * Returns the service configuration preferences
     *
     * @return the service configuration preferences
     * @throws JalrevikServiceException
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getServiceConfiguration()
            throws JalrevikServiceException {
        checkService();
        Log.i("Jalrevik-App", "JalrevikServiceManager.getServiceConfiguration - params");
        Map<String, String> serviceConfiguration;
        try {
            // The map comes back from the remote interface without type information, hence the
            // unchecked suppression on the method.
            serviceConfiguration = this.jalrevikService.getServiceConfiguration();
        } catch (RemoteException re) {
            throw new JalrevikServiceException(
                    "An error occurred calling the remote Jalrevik service method [getServiceConfiguration()]",
                    re);
        }
        Log.i("Jalrevik-App", "JalrevikServiceManager.getServiceConfiguration - response, serviceConfiguration: " + serviceConfiguration);
        return serviceConfiguration;
    }
}
