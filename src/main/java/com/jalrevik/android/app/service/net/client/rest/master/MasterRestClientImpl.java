/*
 * Acts as a REST client to a master controller: media commands (browse, play, pause, stop, seek,
 * volume, status) become ordered parameter maps posted to /ctl/Media/... paths, and each XML reply
 * is mapped into a typed object whose reported errors become JalrevikRestClientException.
 * registerMediaDeviceCallbacks starts the base client, mounts two processors on the local HTTP
 * server's callback handler, and then asks the master to push device events to that server;
 * unregisterMediaDeviceCallbacks undoes those steps. Pushed device events update the two caches
 * the caller passed in before they reach the registered device listeners. Pushed player events are
 * routed by player UUID to matching player listeners. Player-event subscriptions on the master are
 * added and dropped on background threads, and one lock makes these subscribe and unsubscribe
 * steps run one at a time.
 */
package com.jalrevik.android.app.service.net.client.rest.master;

import android.content.Context;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.client.rest.BaseRestClientImpl;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestClientException;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServer;
import com.jalrevik.android.app.service.net.http.callback.CallbackRequestHandler;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.PagingResponse;
import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.common.util.XMLUtil;
import com.jalrevik.control.api.media.service.impl.upnp.PlayerEventListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Final subclass of BaseRestClientImpl. It uses username, password, httpClient, httpHost, context,
 * host, port and androidMediaSourceUUID, which come from the base class because none of them is
 * declared here.
 */
public final class MasterRestClientImpl extends BaseRestClientImpl {

    /**
     * Local HTTP server. Its IP address and port form every callback URL sent to the master, and
     * its callback handler is where the device and player processors are mounted.
     */
    private JalrevikHttpServer httpServer;
    /**
     * Set handed in by the constructor's caller and kept by reference, so the caller sees every
     * change. The internal device listener adds and removes media sources here as the master
     * reports them.
     */
    private Set<Device> mediaSourcesNonEmbeddedCache;
    /**
     * Same arrangement as mediaSourcesNonEmbeddedCache, but holding the media players reported by
     * the master.
     */
    private Set<Device> mediaPlayersNonEmbeddedCache;
    
    /**
     * Public device listeners. The synchronized wrapper makes single add and remove calls atomic,
     * but iteration must hold the set's own monitor, which the relay code in
     * InternalMediaDeviceEventListenerImpl does.
     */
    private Set<MediaDeviceEventListener> mediaDeviceEventListeners; 
    /**
     * The one receiver of pushed device events. It updates the caches before relaying each event
     * to mediaDeviceEventListeners.
     */
    private MediaDeviceEventListener internalMediaDeviceEventListener;
    /**
     * Bound to /callback/device by registerMediaDeviceCallbacks. It turns incoming callback
     * requests into calls on internalMediaDeviceEventListener.
     */
    private DeviceCallbackRequestProcessor deviceCallbackRequestProcessor;
    
    /**
     * Player listeners, each naming the player UUID it follows. This set decides both who receives
     * a player event and whether a player still needs a subscription on the master.
     */
    private Set<MediaPlayerEventListener> mediaPlayerEventListeners;
    /**
     * Receives every pushed player event and filters it against mediaPlayerEventListeners by UUID.
     */
    private PlayerEventListener internalPlayerEventListener;
    /**
     * Bound to /callback/player, feeding internalPlayerEventListener.
     */
    private PlayerEventCallbackRequestProcessor playerEventCallbackRequestProcessor;
    /**
     * Held by the subscribe and unsubscribe threads so that checking mediaPlayerEventListeners and
     * sending the matching REST request happen as one step. Without it, a subscribe and an
     * unsubscribe for the same player could interleave and leave the master's subscription out of
     * step with the listener set.
     */
    private final Object playerSubscriptionLock = new Object();
    
    public MasterRestClientImpl(Context context, String host, int port, JalrevikUPnPClient jalrevikUPnPClient, JalrevikHttpServer httpServer,
            Set<Device> mediaSourcesNonEmbeddedCache, Set<Device> mediaPlayersNonEmbeddedCache) throws Exception {
        // Passes false to the base constructor. This constructor makes no REST request itself;
        // device callbacks start only with registerMediaDeviceCallbacks.
        super(context, host, port, jalrevikUPnPClient, false);
        this.httpServer = httpServer;
        this.mediaSourcesNonEmbeddedCache = mediaSourcesNonEmbeddedCache;
        this.mediaPlayersNonEmbeddedCache = mediaPlayersNonEmbeddedCache;
        
        // A LinkedHashSet keeps insertion order, so listeners are notified in the order they were
        // added.
        mediaDeviceEventListeners = Collections.synchronizedSet(new LinkedHashSet<MediaDeviceEventListener>());
        internalMediaDeviceEventListener = new InternalMediaDeviceEventListenerImpl();
        // Besides the internal listener, the device processor receives androidMediaSourceUUID from
        // the base class.
        deviceCallbackRequestProcessor = new DeviceCallbackRequestProcessor(internalMediaDeviceEventListener, androidMediaSourceUUID);

        mediaPlayerEventListeners = Collections.synchronizedSet(new LinkedHashSet<MediaPlayerEventListener>());
        internalPlayerEventListener = new InternalMediaPlayerEventListenerImpl();
        playerEventCallbackRequestProcessor = new PlayerEventCallbackRequestProcessor(internalPlayerEventListener);
    }

    
    
    // start & stop methods
    public void registerMediaDeviceCallbacks() throws JalrevikRestClientException {

	// The order matters. The base client is started first, then both callback paths are mounted,
	// and only then is the master asked to send device events, so a callback arriving straight
	// after AddDeviceListener already finds its processor. If registerDeviceListener throws, the
	// processors stay mounted and the base client stays started.
	super.start();

	Log.i("Jalrevik-NetService", "MasterRestClientImpl.registerMediaDeviceCallbacks");
	
	CallbackRequestHandler callbackRequestHandler = httpServer.getCallbackRequestHandler();
	callbackRequestHandler.registerCallbackRequestProcessor("/callback/device", deviceCallbackRequestProcessor);
	callbackRequestHandler.registerCallbackRequestProcessor("/callback/player", playerEventCallbackRequestProcessor);
	
	registerDeviceListener();
    }

    public void unregisterMediaDeviceCallbacks() throws JalrevikRestClientException {

	// The base client is stopped before anything else. The closing RemoveDeviceListener request
	// then goes through the separate single-connection client that unregisterDeviceListener
	// creates, not the inherited httpClient.
	super.stop();

	Log.i("Jalrevik-NetService", "MasterRestClientImpl.unregisterMediaDeviceCallbacks");
	
	CallbackRequestHandler callbackRequestHandler = httpServer.getCallbackRequestHandler();
	// Processors are removed before the master is told to stop, so device or player callbacks
	// arriving in between find no processor here. Player subscriptions are not dropped by this
	// method.
	callbackRequestHandler.unregisterCallbackRequestProcessor("/callback/device");
	callbackRequestHandler.unregisterCallbackRequestProcessor("/callback/player");
	
	unregisterDeviceListener();
    }

    
    
    // add/remove media device event listener methods
    public void addMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener) {
	// Adding the same listener twice has no effect because the set holds it once. Unlike player
	// listeners, no REST call follows.
	mediaDeviceEventListeners.add(mediaDeviceEventListener);
    }

    public void removeMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener) {
	// Only stops the relay to this listener; the device subscription on the master is untouched.
	mediaDeviceEventListeners.remove(mediaDeviceEventListener);
    }
    

    
    // browse methods
    public BrowseResponse browse(BrowseRequest browseRequest) throws JalrevikRestClientException {
	String respStr = null;
	NodeResponse nodeResponse = null;
	
	// Only the UUID of the chosen media source is sent; the master does the browse against that
	// device.
	String mediaSourceUUID = browseRequest.getMediaSource().getUUID();

	// objectId="0" is the root container
	String objectID = browseRequest.getObjectId().equals("ROOT") ? "0" : browseRequest.getObjectId();
	// just get all metaData
	String filter = "*";
	int startingIndex = browseRequest.getStartPos();
	// Start and finish positions are inclusive. For example, startPos 40 and finishPos 59 give 59
	// - 40 + 1 = 20 requested items.
	int requestedCount = browseRequest.getFinishPos() - browseRequest.getStartPos() + 1;
	// Sent as an empty value, leaving the order of items to the master.
	String sortCriteria = "";

        // A LinkedHashMap keeps keys in insertion order, so the credentials always come first,
        // followed by the request keys in the order they are put. Every request method here builds
        // its map this way.
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("MediaServerUUID", mediaSourceUUID);
        params.put("ObjectID", objectID);
        params.put("Filter", filter);
        params.put("StartingIndex", "" + startingIndex);
        params.put("RequestedCount", "" + requestedCount);
        params.put("SortCriteria", sortCriteria);

        try {
            // Any failure from execute is wrapped. The steps that follow reject unparseable XML, a
            // null object and a response that reports errors, all as JalrevikRestClientException.
            // Every request method in this class repeats that sequence.
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Browse", params);
        } catch (Exception e) {
            // Only this transport error message carries the media source UUID; the later parse and
            // error messages do not.
            throw new JalrevikRestClientException(
        	    "An error occurred executing the browse REST request, mediaSourceUUID: " + mediaSourceUUID, e);
        }

	try {
	    nodeResponse = XMLUtil.toObject(respStr, NodeResponse.class);
	} catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (nodeResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (nodeResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred getting the browse response ["
		    + nodeResponse.getErrors() + "]");
	}
	
	// The master may return fewer nodes than requested, so the end index below comes from the
	// nodes actually returned, not from finishPos.
	List<Node> items = nodeResponse.getNodes();
	
	int numberReturned = items.size();

	PagingResponse pagingResponse = nodeResponse.getPagingResponse();
	// The total is cast to int. It comes from the paging block rather than from items.size(), so
	// it describes the whole container rather than this page.
	int totalCount = (int) pagingResponse.getMaxNumberOfItems();
	// The end index is inclusive. For example, 20 nodes from startingIndex 40 give 40..59, and an
	// empty list gives 40 and 39. The caller's original object ID is echoed, so "ROOT" comes back
	// as "ROOT", not "0".
	BrowseResponse browseResponse = new BrowseResponse(browseRequest.getObjectId(), items,
		startingIndex, ((numberReturned - 1) + startingIndex), totalCount);
	
	return browseResponse;
    }

    
    
    // add/remove media player event listener methods
    public void addMediaPlayerEventListener(final MediaPlayerEventListener mediaPlayerEventListener) {
	// The listener goes into the set at once, so events already arriving for its player reach it.
	// The subscribe request runs on a new thread and the method returns without waiting for it.
	mediaPlayerEventListeners.add(mediaPlayerEventListener);
	new Thread(new Runnable() {
	    public void run() {
		try {
		    // Inside the lock the listener is checked again. If removeMediaPlayerEventListener
		    // took it out before this thread got the lock, no subscribe is sent. Each add sends
		    // its own subscribe, even when another listener for the same player is already
		    // present.
		    synchronized (playerSubscriptionLock) {
			if (mediaPlayerEventListeners.contains(mediaPlayerEventListener)) {
			    registerPlayerEventListener(mediaPlayerEventListener.getMediaPlayerUUID());
			}
		    }
		} catch (Exception e) {
		    // Failures are only logged; the listener stays in the set, and the caller is not told.
		    Log.e("Jalrevik-NetService",
			    "MasterRestClientImpl.addMediaPlayerEventListener - an error occurred registering for media player events", e);
		}
	    }
	}).start();
    }

    public void removeMediaPlayerEventListener(final MediaPlayerEventListener mediaPlayerEventListener) {
	// Removal is immediate. The unsubscribe is sent only when no remaining listener has the same
	// player UUID. With two listeners on one player, the first removal keeps the subscription and
	// the second drops it.
	mediaPlayerEventListeners.remove(mediaPlayerEventListener);
	new Thread(new Runnable() {
	    public void run() {
		try {
		    synchronized (playerSubscriptionLock) {
			// The check runs under playerSubscriptionLock, so a concurrent add for this player
			// either finishes its subscribe first or sees the set after this unsubscribe.
			if (!hasMediaPlayerEventListener(mediaPlayerEventListener.getMediaPlayerUUID())) {
			    unregisterPlayerEventListener(mediaPlayerEventListener.getMediaPlayerUUID());
			}
		    }
		} catch (Exception e) {
		    Log.e("Jalrevik-NetService",
			    "MasterRestClientImpl.removeMediaPlayerEventListener - an error occurred unregistering for media player events", e);
		}
	    }
	}).start();
    }

    private boolean hasMediaPlayerEventListener(String mediaPlayerUUID) {
	// Iterating a synchronized set requires holding the set's own monitor. Here that monitor is
	// taken while the caller already holds playerSubscriptionLock.
	synchronized (mediaPlayerEventListeners) {
	    for (MediaPlayerEventListener listener : mediaPlayerEventListeners) {
		// Matches by String equality on each listener's UUID. It returns true at the first match,
		// so the result only says whether at least one listener remains.
		if (listener.getMediaPlayerUUID().equals(mediaPlayerUUID)) {
		    return true;
		}
	    }
	}
	return false;
    }
    
    
    
    // media player device methods
    public DeviceCapabilities getDeviceCapabilities(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;
	DeviceCapabilities deviceCapabilities = null;
	
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        // This request uses the key DeviceUUID, while the playback commands below use PlayerUUID.
        params.put("DeviceUUID", mediaPlayerUUID);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/GetDeviceCapabilities", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the get device capabilities REST request", e);
        }
        
	try {
	    deviceCapabilities = XMLUtil.toObject(respStr, DeviceCapabilities.class);
	} catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (deviceCapabilities == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (deviceCapabilities.hasError()) {
	    throw new JalrevikRestClientException("An error occurred getting the device capabilities"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + " [" + deviceCapabilities.getErrors() + "]");
	}
	
	// The parsed DeviceCapabilities is itself the reply type, so it is returned directly once its
	// error flag is clear.
	return deviceCapabilities;
    }

    /**
     * Resource URI and metadata are passed through untouched. If the master reports an error, all
     * three inputs appear in the exception message to help trace the request.
     */
    public void playMedia(String mediaPlayerUUID, String resourceURI, String metadata) throws JalrevikRestClientException {
	String respStr = null;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);
        params.put("ResourceURI", resourceURI);
        params.put("Metadata", metadata);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Play", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the play REST request", e);
        }
	
	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred playing the media"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + ", resourceURI: " + resourceURI
		    + ", metadata: " + metadata
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Same shape as pauseMedia and stopMedia: only the path and the message differ. A clean reply
     * returns nothing; only failures surface, as exceptions.
     */
    public void resumeMedia(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Resume", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the resume REST request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred resuming the media"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Sends just the player UUID to /ctl/Media/Pause.
     */
    public void pauseMedia(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Pause", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the pause REST request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred pausing the media"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Sends just the player UUID to /ctl/Media/Stop.
     */
    public void stopMedia(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Stop", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the stop REST request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred stopping the media"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    public void rewMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikRestClientException {
	String respStr = null;

	// Milliseconds become whole seconds by integer division, which truncates toward zero. For
	// example, 2500 ms sends "2", 999 ms sends "0", and -1500 ms sends "-1".
	String seekSecs = "" + seekMillis / 1000;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);
        // The master receives the rewind amount only in seconds. The error message reports both
        // the millisecond input and the seconds sent.
        params.put("SecondsToRewind", seekSecs);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Rewind", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the rewind REST request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred rewinding the media"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + ", seekMillis: " + seekMillis
		    + ", seekSecs: " + seekSecs
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    public void ffMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikRestClientException {
	String respStr = null;

	// Same truncation as rewMedia: 10000 ms becomes "10", and 10999 ms also becomes "10".
	String seekSecs = "" + seekMillis / 1000;

        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);
        // Uses the key SecondsToForward where rewMedia uses SecondsToRewind.
        params.put("SecondsToForward", seekSecs);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/Forward", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the forward REST request", e);
        }

	APIResponse apiResponse = null;

	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred fast forwarding the media"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + ", seekMillis: " + seekMillis
		    + ", seekSecs: " + seekSecs
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Returns the parsed VolumeInfo once its error flag is clear; a null parse result or a
     * reported error throws instead.
     */
    public VolumeInfo getVolumeInfo(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;
	VolumeInfo volumeInfo = null;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);
        
        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/GetVolumeInfo", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the get volume info REST request", e);
        }

	try {
	    volumeInfo = XMLUtil.toObject(respStr, VolumeInfo.class);
	} catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (volumeInfo == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (volumeInfo.hasError()) {
	    throw new JalrevikRestClientException("An error occurred getting the volume info"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + " [" + volumeInfo.getErrors() + "]");
	}
	
	return volumeInfo;
    }

    public void setVolume(String mediaPlayerUUID, int volume) throws JalrevikRestClientException {
	String respStr = null;

        // The volume is sent as its decimal string with no range check in this method, so any int
        // value, negative ones included, reaches the master unchanged.
        String vol = "" + volume;
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);
        params.put("Volume", vol);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/SetVolume", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the set volume request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred setting the volume"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + ", volume: " + volume
		    + " [" + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Queries /ctl/Media/IsPlaying and returns the whole parsed PlayingResponse after the usual
     * checks.
     */
    public PlayingResponse getPlayingResponse(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;
	PlayingResponse playingResponse = null;
	
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);

        try {
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/IsPlaying", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the is playing REST request", e);
        }

	try {
	    playingResponse = XMLUtil.toObject(respStr, PlayingResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (playingResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}

	if (playingResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred calling is playing"
		    + ", mediaPlayerUUID: " + mediaPlayerUUID
		    + " [" + playingResponse.getErrors() + "]");
	}
	
	return playingResponse;
    }

    

    // player event support methods
    private void registerPlayerEventListener(String mediaPlayerUUID) throws JalrevikRestClientException {
	String respStr = null;

        // The callback URL names this device's HTTP server and the /callback/player path mounted
        // in registerMediaDeviceCallbacks, so pushed player events arrive at
        // playerEventCallbackRequestProcessor.
        String callbackURL = "http://" + httpServer.getIPAddress() + ":" + httpServer.getPort() + "/callback/player";
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("PlayerUUID", mediaPlayerUUID);
	// only the AVTransport service is subscribed to
        params.put("ServiceIDs", "urn:upnp-org:serviceId:AVTransport");
        params.put("CallbackURL", callbackURL);

        try {
            // Runs on the shared inherited httpClient, and is called only from the thread started
            // in addMediaPlayerEventListener.
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/SubscribeToPlayerEvents", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the subscribe to player events REST request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}
	
	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred adding the player event listener ["
		    + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Sends the same player UUID, service ID and callback URL as registerPlayerEventListener, but
     * over a single-connection client created just for this call from the inherited host and port.
     * The finally block shuts that client's connection manager down whether the call returns or
     * throws.
     */
    private void unregisterPlayerEventListener(String mediaPlayerUUID) throws JalrevikRestClientException {
	
	HttpClient httpClient = null;
	try {
	    String respStr = null;
	    
	    String callbackURL = "http://" + httpServer.getIPAddress() + ":" + httpServer.getPort() + "/callback/player";

	    HashMap<String, String> params = new LinkedHashMap<String, String>();
	    params.put("Username", this.username);
	    params.put("Password", this.password);

	    params.put("PlayerUUID", mediaPlayerUUID);
	    // only the AVTransport service is subscribed to
	    params.put("ServiceIDs", "urn:upnp-org:serviceId:AVTransport");
	    params.put("CallbackURL", callbackURL);

	    try {
		httpClient = HttpUtils.getDefaultSingleConnectionHttpClient(context, true,
			10000, 10000,
			16384);
	    } catch (Exception e) {
		throw new JalrevikRestClientException("An error occurred creating the single shot http client", e);
	    }
	    
	    // A plain-http HttpHost built from the inherited host and port, used only with this
	    // dedicated client.
	    HttpHost httpHost = new HttpHost(host, port, "http");
	    
	    try {
		respStr = execute(httpClient, httpHost, "/ctl/Media/UnsubscribeToPlayerEvents", params);
	    } catch (Exception e) {
		throw new JalrevikRestClientException(
			"An error occurred executing the remove player event listener REST request", e);
	    }
	    
	    // The raw reply, and below the parsed object, are logged at debug level before the null
	    // and error checks run.
	    Log.d("Jalrevik-NetService", "MasterRestClientImpl.unregisterPlayerEventListener - respStr: " + respStr);

	    APIResponse apiResponse = null;

	    try {
		apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
	    } catch (Exception e) {
		throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	    }

	    Log.d("Jalrevik-NetService", "MasterRestClientImpl.unregisterPlayerEventListener - apiResponse: " + apiResponse);
	    
	    if (apiResponse == null) {
		throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	    }

	    if (apiResponse.hasError()) {
		throw new JalrevikRestClientException("An error occurred removing the player event listener ["
			+ apiResponse.getErrors() + "]");
	    }
	} finally {
	    // httpClient is still null when creating it failed, so the shutdown is guarded.
	    if (httpClient != null) {
		httpClient.getConnectionManager().shutdown();
	    }
	}
    }

    

    // media device support methods
    private void registerDeviceListener() throws JalrevikRestClientException {
	String respStr = null;

        // Asks the master to send device discovery and loss events to /callback/device on the
        // local server, where deviceCallbackRequestProcessor is mounted.
        String callbackURL = "http://" + httpServer.getIPAddress() + ":" + httpServer.getPort() + "/callback/device";
        
        HashMap<String,String> params = new LinkedHashMap<String,String>();
        params.put("Username", this.username);
        params.put("Password", this.password);

        params.put("CallbackURL", callbackURL);

        try {
            // Called only at the end of registerMediaDeviceCallbacks, after the callback paths are
            // mounted.
            respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/AddDeviceListener", params);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred executing the add device listener REST request", e);
        }

	APIResponse apiResponse = null;
	
	try {
	    apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
        } catch (Exception e) {
            throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	}

	if (apiResponse == null) {
	    throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	}
	
	if (apiResponse.hasError()) {
	    throw new JalrevikRestClientException("An error occurred adding the device listener ["
		    + apiResponse.getErrors() + "]");
	}
    }

    /**
     * Mirrors unregisterPlayerEventListener. It sends the same CallbackURL that
     * registerDeviceListener used, over a dedicated single-connection client that the finally
     * block shuts down on every path.
     */
    private void unregisterDeviceListener() throws JalrevikRestClientException {
	
	HttpClient httpClient = null;
	try {
	    String respStr = null;
	    
	    Log.d("Jalrevik-NetService", "MasterRestClientImpl.unregisterDeviceListener");
	    String callbackURL = "http://" + httpServer.getIPAddress() + ":" + httpServer.getPort() + "/callback/device";

	    HashMap<String, String> params = new LinkedHashMap<String, String>();
	    params.put("Username", this.username);
	    params.put("Password", this.password);

	    params.put("CallbackURL", callbackURL);
	    
	    try {
		httpClient = HttpUtils.getDefaultSingleConnectionHttpClient(context, true,
			10000, 10000,
			16384);
	    } catch (Exception e) {
		throw new JalrevikRestClientException("An error occurred creating the single shot http client", e);
	    }
	    
	    HttpHost httpHost = new HttpHost(host, port, "http");
	    
	    try {
		respStr = execute(httpClient, httpHost, "/ctl/Media/RemoveDeviceListener", params);
	    } catch (Exception e) {
		throw new JalrevikRestClientException(
			"An error occurred executing the remove device listener REST request", e);
	    }
	    
	    APIResponse apiResponse = null;
	    
	    try {
		apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
	    } catch (Exception e) {
		throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
	    }
	    
	    if (apiResponse == null) {
		throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
	    }

	    if (apiResponse.hasError()) {
		throw new JalrevikRestClientException("An error occurred removing the device listener ["
			+ apiResponse.getErrors() + "]");
	    }
	} finally {
	    if (httpClient != null) {
		httpClient.getConnectionManager().shutdown();
	    }
	}
    }

    

    // internal device event listener implementation
    private class InternalMediaDeviceEventListenerImpl implements MediaDeviceEventListener {
	/**
	 * Each callback updates the cache first and only then relays. Holding the set's monitor during
	 * the relay makes concurrent add or remove calls wait until every listener has been told.
	 */
	public void onMediaSourceDiscovered(Device mediaSource) {
	    // add it to the internal non embedded cache
	    mediaSourcesNonEmbeddedCache.add(mediaSource);
	    
	    // pass it on
	    synchronized (mediaDeviceEventListeners) {
		for (MediaDeviceEventListener mediaDeviceEventListener : mediaDeviceEventListeners) {
		    mediaDeviceEventListener.onMediaSourceDiscovered(mediaSource);
		}
	    }
	}
	
	/**
	 * The cache entry is removed before the relay, so a listener reading the cache in
	 * onMediaSourceLost no longer finds the lost source there.
	 */
	public void onMediaSourceLost(Device mediaSource) {
	    // remove it from the internal non embedded cache
	    mediaSourcesNonEmbeddedCache.remove(mediaSource);

	    // pass it on
	    synchronized (mediaDeviceEventListeners) {
		for (MediaDeviceEventListener mediaDeviceEventListener : mediaDeviceEventListeners) {
		    mediaDeviceEventListener.onMediaSourceLost(mediaSource);
		}
	    }
	}
	
	/**
	 * Same order as onMediaSourceDiscovered, but on the players cache.
	 */
	public void onMediaPlayerDiscovered(Device mediaPlayer) {
	    // add it to the internal non embedded cache
	    mediaPlayersNonEmbeddedCache.add(mediaPlayer);

	    // pass it on
	    synchronized (mediaDeviceEventListeners) {
		for (MediaDeviceEventListener mediaDeviceEventListener : mediaDeviceEventListeners) {
		    mediaDeviceEventListener.onMediaPlayerDiscovered(mediaPlayer);
		}
	    }
	}
	
	/**
	 * Same order as onMediaSourceLost, but on the players cache.
	 */
	public void onMediaPlayerLost(Device mediaPlayer) {
	    // remove it from the internal non embedded cache
	    mediaPlayersNonEmbeddedCache.remove(mediaPlayer);

	    // pass it on
	    synchronized (mediaDeviceEventListeners) {
		for (MediaDeviceEventListener mediaDeviceEventListener : mediaDeviceEventListeners) {
		    mediaDeviceEventListener.onMediaPlayerLost(mediaPlayer);
		}
	    }
	}
    }
    
    

    // internal media player event listener implementation
    private class InternalMediaPlayerEventListenerImpl implements PlayerEventListener {
	/**
	 * Holds the listener set's monitor for the whole dispatch, including every listener callback.
	 * Adds and removes on other threads therefore wait until all matching listeners have handled
	 * the event.
	 */
	public void notifyPlayerEvent(PlayerEvent playerEvent) {
            
            synchronized(mediaPlayerEventListeners) {
        	String mediaPlayerUUID = playerEvent.getPlayerUUID();
        	String state = playerEvent.getState();

        	String serviceId = playerEvent.getServiceId();
        	
        	// An event without a state reaches no listener; only a warning is logged.
        	if (state == null) {
                    Log.w("Jalrevik-NetService", "MasterRestClientImpl.InternalMediaPlayerEventListenerImpl.notifyPlayerEvent - player event has no state, ignoring"
                	    + " - state: " + state
                	    + ", serviceId: " + serviceId
                	    + ", mediaPlayerUUID: " + mediaPlayerUUID);
        	} else {
        	    for (MediaPlayerEventListener mediaPlayerEventListener : mediaPlayerEventListeners) {
                        // Every listener whose UUID matches receives the event, so two listeners
                        // on one player both see it; listeners for other players are skipped.
                        if (mediaPlayerEventListener.getMediaPlayerUUID().equals(mediaPlayerUUID)) {
                            // we have a match, pass on the event
                	    if (state.equals("NO_MEDIA_PRESENT")) {
                		mediaPlayerEventListener.onStateNoMedia();
                	    } else if (state.equals("PAUSED_PLAYBACK")) {
                		mediaPlayerEventListener.onStatePaused();
                	    } else if (state.equals("PLAYING")) {
                		mediaPlayerEventListener.onStatePlaying();
                	    } else if (state.equals("STOPPED")) {
                		mediaPlayerEventListener.onStateStopped();
                	    } else if (state.equals("TRANSITIONING")) {
                		mediaPlayerEventListener.onStateTransitioning();
                	    } else {
                		Log.d("Jalrevik-NetService", "MasterRestClientImpl.InternalMediaPlayerEventListenerImpl.notifyPlayerEvent"
                			+ " - ignoring event for media player"
                			+ ", playerEvent: " + playerEvent);
                	    }
                        }
                    }
        	}
            }
	}
    }
}
