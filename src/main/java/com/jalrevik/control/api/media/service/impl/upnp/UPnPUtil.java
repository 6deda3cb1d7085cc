package com.jalrevik.control.api.media.service.impl.upnp;

import com.jalrevik.android.app.common._import.dlna.MimeTypeHelper;
import com.jalrevik.android.remote.upnp.RenderingControl;
import com.jalrevik.control.api.common.services.DeviceTracker;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.DeviceListener;
import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.Error;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.PositionInfo;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.SearchCapabilities;
import com.jalrevik.control.api.common.type.SortCapabilities;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.LogUtil;
import com.jalrevik.control.api.common.util.NodeFactory;
import com.jalrevik.control.api.common.util.PositionInfoFactory;
import com.jalrevik.upnp.ClientSubscriptionException;
import com.jalrevik.upnp.UPnPClientEventHandler;
import com.jalrevik.upnp.client.AVTransport;
import com.jalrevik.upnp.client.ConnectionManager;
import com.jalrevik.upnp.client.ContentDirectory;
import com.jalrevik.upnp.didl.DIDLObject;
import com.jalrevik.upnp.didl.DIDLUtils;
import com.jalrevik.upnp.didl.Res;
import com.jalrevik.upnp.util.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.service.log.LogService;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Utility class for helping the UPnP MediaService implementation
 */
public class UPnPUtil implements UPnPEventListener{
    
    /**
     * Private constants
     */
    private static final Long DEFAULT_BROWSE_START_INDEX = new Long(0);
    /**
     * This is the default page size when browse is called without paging arguments.
     */
    private static final Long DEFAULT_BROWSE_REQUEST_COUNT = new Long(30);
    private static final String DEFAULT_BROWSE_SORT_CRITERIA = "";
    private final static String COLON = ":";
    private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";
    private static final String DLNA_PLAYSINGLE = "dlna-playsingle";
    private static final String HTTP_PROTOCOL = "http";
    private static final String ITEM_ID_ARG_PARAM = "iid=";
    /**
     * A colon above this index means the scheme is longer than 5 characters. Such URLs are
     * returned decoded but not re-escaped.
     */
    private static final int MIN_PROTOCOL_COLON_INDEX = 5;
    /**
     * This is the relative position text for a player that cannot report its position.
     */
    private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    private static final String WILDCARD = "*";
    /**
     * A relative position equal to this is treated as not started by forward and rewind.
     */
    private static final String ZERO_TIME = "00:00:00";

    /**
     * If the event is from the AV transport takes the LastChange and retrieves the player currentState from it via a regular expression
     */
    private static final Pattern transportStatePattern = Pattern.compile("(<TransportState val=\")(.*?)(\"/>)");

    /**
     * Used to find the protocolInfo attributes in resource metadata to determine the resource mime types
     */
    private static final Pattern protocolInfoPattern = Pattern.compile("(protocolInfo=\")(.*?)(\")");

    /**
     * The instance (used in the shutdown hook)
     */
    private UPnPUtil instance;

    /**
     * The executor used to notify the player event listeners
     */
    private ExecutorService executor;

    /**
     * a list of all the PlayerEventListeners
     */
    private List<PlayerEventListener> playerEventlisteners;

    /**
     * The device tracker
     */
    private DeviceTracker deviceTracker;

    /**
     * The standard OSGi logger
     */
    private LogService logger;

    /**
     * The upnpEventHandler
     */
    private UPnPClientEventHandler upnpEventHandler;

    /**
     * The constructor
     */
    public UPnPUtil(DeviceTracker deviceTracker, UPnPClientEventHandler upnpClientEventHandler, LogService logger){

        // Both collaborators are required. The logger may be passed as null.
        if(deviceTracker == null){
            throw new IllegalArgumentException("The deviceTracker cannot be null");
        }
        if(upnpClientEventHandler == null){
            throw new IllegalArgumentException("The upnpClientEventHandler cannot be null");
        }
        // Inside the anonymous Thread below, "this" is the Thread, so the hook needs this field to
        // unregister the right listener.
        this.instance = this;
        this.executor = Executors.newCachedThreadPool();
        // A synchronized list still needs the list's own lock held while iterating, which is why
        // notifyUPnPEvent iterates inside synchronized on this list.
        this.playerEventlisteners = Collections.synchronizedList(new ArrayList<PlayerEventListener>());
        this.deviceTracker = deviceTracker;
        this.logger = logger;
        this.upnpEventHandler = upnpClientEventHandler;
        // Registration comes last so that an event delivered at once finds playerEventlisteners
        // and executor already assigned. notifyUPnPEvent reads both.
        this.upnpEventHandler.addUPnPEventListener(this);
        //handle the shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(){
                public void run(){
                    if ( upnpEventHandler != null ) {
                        upnpEventHandler.removeUPnPEventListener(instance);
                    }
                    if (executor != null) {
                        executor.shutdown();

                        try {
                    	    // Listener notifications still in flight get up to 2000 ms to finish
                    	    // after shutdown stops new ones from being accepted.
                    	    executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        } finally {
                            // This runs even when the wait was interrupted. It interrupts whatever
                            // is still running so the hook cannot hold up JVM exit.
                            executor.shutdownNow();
                        }
                    }
                }
            }
        );
    }

    /**
     * Subscribes to player events
     *
     * @param playerUUID the player UUID
     * @param serviceIds optionally filter the service ids that you want to subscribe to or leave null to subscribe to all evented services
     * @return A map of subscription ids for each of the serivces that were subscribed to
     * @throws ClientSubscriptionException if there was an error creating or renewing the subscription
     */
    public Map<String, String> subscribeToPlayerEvents(String playerUUID, String[] serviceIds) throws InvalidArgumentException, ClientSubscriptionException {
        //validate the service id
        UPnPService av = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null throw an exception
        if(av == null){
            // AVTransport is required even when serviceIds names only other services. Its lookup
            // is the test for whether playerUUID is a player.
            throw new InvalidArgumentException("The player cannot be found or you are trying to subscribe to device without the urn:upnp-org:serviceId:AVTransport service.");
        }
        //handle the service ids
        String[] ss = serviceIds;
        // An empty array is treated like null, which the event handler takes as all evented
        // services.
        if(serviceIds != null && serviceIds.length == 0){
            //make the serviceIds null if it contains no items in the array
            ss = null;
        }
        //otherwise create the subscription
        return this.upnpEventHandler.subscribeToDeviceEvents(playerUUID, ss);
    }

    /**
     * Unsubscribes from player events
     *
     * @param playerUUID the player UUID
     * @param serviceIds optionally filter the service ids that you want to unsubscribe from or leave null to unsubscribe from all evented services
     */
    public void unsubscribeToPlayerEvents(String playerUUID, String[] serviceIds){
        String[] ss = serviceIds;
        // This uses the same empty-to-null rule as subscribing, so an empty array unsubscribes
        // from all evented services.
        if(serviceIds != null && serviceIds.length == 0){
            //make the serviceIds null if it contains no items in the array
            ss = null;
        }
        this.upnpEventHandler.unsubscribeToDeviceEvents(playerUUID, ss);
    }

    /**
     * Adds a player event listener
     *
     * @param playerEventlistener the player event listener to add
     */
    public void addPlayerEventListener(PlayerEventListener playerEventlistener){
        // A null listener is ignored rather than stored, so the notify loop never gets a null.
        if(playerEventlistener != null){
            synchronized(this.playerEventlisteners){
                this.playerEventlisteners.add(playerEventlistener);
            }
        }
    }

    /**
     * Removes a player event listener
     *
     * @param playerEventlistener the player event listener to remove
     */
    public void removePlayerEventListener(PlayerEventListener playerEventlistener){
        if(playerEventlistener != null){
            synchronized(this.playerEventlisteners){
                this.playerEventlisteners.remove(playerEventlistener);
            }
        }
    }

    /**
     * @see org.osgi.service.upnp.UPnPEventListener#notifyUPnPEvent(java.lang.String, java.lang.String, java.util.Dictionary)
     */
    public void notifyUPnPEvent(String deviceUUID, String serviceId, Dictionary events){
        // No PlayerEvent is built when nobody is listening. Only service ids starting with
        // AVTransport, ConnectionManager or RenderingControl are passed on, and because this is a
        // prefix match a longer id with one of these starts also counts.
        if(this.playerEventlisteners.size() > 0 && this.isEventFromPlayer(serviceId)){
            PlayerEvent playerEvent = TypeFactory.getInstance(PlayerEvent.class);
            playerEvent.setPlayerUUID(deviceUUID);
            playerEvent.setServiceId(serviceId);
            //build the Map of raw events
            if(events != null){
                //convert to a hash map rather than a dictionary to avoid marshalling issues
                Map<String, Object> rawEvents = new HashMap<String, Object>();
                Object value = null;
                String key = null;
                // The Dictionary is raw, so every key is cast to String and the LastChange value
                // to String. A key of another type throws ClassCastException here.
                for(Enumeration<String> e = events.keys(); e.hasMoreElements();){
                    key = e.nextElement();
                    value = events.get(key);
                    rawEvents.put(key, value);
                    // State is only set from a LastChange entry. Events without one leave it at
                    // whatever TypeFactory gave the new PlayerEvent.
                    if(key.equals("LastChange")){
                        //get the currentState and determine if an event has occured
                        playerEvent.setState(this.getTransportState((String)value));
                    }
                }
                //add the raw events
                playerEvent.setRawEvents(rawEvents);
            }
            synchronized(this.playerEventlisteners){
                for(PlayerEventListener listener : this.playerEventlisteners){
                    // Each listener gets its own task, so a slow listener holds up neither the
                    // others nor the UPnP event thread. All listeners share the same PlayerEvent
                    // object, and the cached pool gives no delivery order between them.
                    this.executor.execute(new PlayerEventNotifier(listener, playerEvent));
                }
            }
        }
    }

    private String getTransportState(String lastChange){
        String transportState = "";
        if(lastChange != null){
            Matcher matcher = transportStatePattern.matcher(lastChange);
            if(matcher.find()){
                String ts = matcher.group();
                // The prefix `<TransportState val="` is 21 characters and the suffix `"/>` is 3,
                // so this cuts out just the value. For example `<TransportState val="PLAYING"/>`
                // gives "PLAYING". Only the first TransportState in LastChange is read. With no
                // match, the empty string from above is returned, for instance for a
                // RenderingControl LastChange.
                transportState = ts.substring(21, ts.length()-3);
            }
        }
        return transportState;
    }

    private boolean isEventFromPlayer(String serviceId){
        boolean isFromPlayer = false;
        if(serviceId != null &&
           (serviceId.startsWith("urn:upnp-org:serviceId:AVTransport") || serviceId.startsWith("urn:upnp-org:serviceId:ConnectionManager") ||
            serviceId.startsWith("urn:upnp-org:serviceId:RenderingControl"))){
            isFromPlayer = true;
        }
        return isFromPlayer;
    }

    /**
     * Browses the direct children of the given node of the specified media server
     *
     * @param mediaServerUUID the UUID of the media server to browse
     * @param nodeId the id of the node to browse
     * @return a NodeResponse object
     */
    public NodeResponse browse(String mediaServerUUID, String nodeId){
        // Defaults: children 0 to 29 (30 items), all properties ("*"), and an empty sort, which
        // leaves the order to the server.
        return this.browse(mediaServerUUID, nodeId, WILDCARD, this.DEFAULT_BROWSE_START_INDEX, this.DEFAULT_BROWSE_REQUEST_COUNT, this.DEFAULT_BROWSE_SORT_CRITERIA);
    }

    /**
     * Browses the direct children of the given object of the specified media server
     *
     * @param mediaServerUUID the UUID of the media server to browse
     * @param objectId the id of the object to browse
     * @param filter filter the returned results to only return the stated optional set of types (comma separated) or * to return all fields e.g. "id,serviceList,albumArtURI"
     * @param startIndex the starting index into the results that we need, e.g. to achieve paging results
     * @param requestedCount the count of nodes max to return
     * @param sortCriteria the sort criteria for the results
     * @return a NodeResponse object
     */
    public NodeResponse browse(String mediaServerUUID, String objectId, String filter, Long startIndex, Long requestedCount, String sortCriteria){
        return this.browse(mediaServerUUID, objectId, filter, startIndex, requestedCount, sortCriteria, "BrowseDirectChildren");
    }

    /**
     * Browses the given object of the specified media server
     *
     * @param mediaServerUUID the UUID of the media server to browse
     * @param objectId the id of the object to browse
     * @param filter filter the returned results to only return the stated optional set of types (comma separated) or * to return all fields e.g. "id,serviceList,albumArtURI"
     * @param startIndex the starting index into the results that we need, e.g. to achieve paging results
     * @param requestedCount the count of nodes max to return
     * @param sortCriteria the sort criteria for the results
     * @param browseFlag the BrowseMetadata or BrowseDirectChildren flag
     * @return a NodeResponse object
     */
    public NodeResponse browse(String mediaServerUUID, String objectId, String filter, Long startIndex, Long requestedCount, String sortCriteria, String browseFlag){
        NodeResponse resp = TypeFactory.getInstance(NodeResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:ContentDirectory", mediaServerUUID);
        //if the service is null return an error otherwise browse on that service
        if(service != null){
            //get the ContentDirectory Bean
            ContentDirectory cdir = new ContentDirectory(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("ObjectID", objectId);
                args.put("BrowseFlag", browseFlag);
                // A null or empty filter becomes "*" (all properties). A null or empty sort
                // becomes "", the server's own order.
                args.put("Filter", (!APIUtil.hasValue(filter)) ? WILDCARD : filter);
                // Hashtable rejects null values, so a null startIndex, requestedCount or objectId
                // throws NullPointerException. The catch below returns that as a browse error.
                args.put("StartingIndex", startIndex);
                args.put("RequestedCount", requestedCount);
                args.put("SortCriteria", (!APIUtil.hasValue(sortCriteria)) ? DEFAULT_BROWSE_SORT_CRITERIA : sortCriteria);

                Dictionary<String, Object> browseResult = cdir.browse(args);

                String didl = APIUtil.getString(browseResult, "Result");
                Long numberReturned = APIUtil.getLong(browseResult, "NumberReturned");
                Long totalMatches = APIUtil.getLong(browseResult, "TotalMatches");
                Long updateId = APIUtil.getLong(browseResult, "UpdateID");

                LogUtil.logDebug(this.logger, "mediaServerUUID: " + mediaServerUUID + ", numberReturned: " + numberReturned + ", totalMatches: " + totalMatches + " updateId: " + updateId + "\n" + didl + "\n");

                List<Node> nodes = NodeFactory.getNodesFromDIDL(didl);

                //get the nodes
                resp.setNodes(nodes);
                //add the paging details
                resp.setPagingResponse(APIUtil.getPagingResponse(startIndex, numberReturned, totalMatches, requestedCount));
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.browse - Error browsing media server " + mediaServerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_BROWSE_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_BROWSE_ERROR.getErrorDescription(), "Error occurred browing media server: " + mediaServerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //media server service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media server " + mediaServerUUID + " could not be found. Is the server still alive?"));
        }
        return resp;
    }

    /**
     * Gets the capabilities (supported mime types) of the specified device
     *
     * @param deviceUUID the UUID of the device to get the capabilities from
     * @return a DeviceCapabilities object
     */
    public DeviceCapabilities getDeviceCapabilities(String deviceUUID){
        DeviceCapabilities resp = TypeFactory.getInstance(DeviceCapabilities.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:ConnectionManager", deviceUUID);
        //if the service is null return an error otherwise get the protocol info from that service
        if(service != null){
            //get the ConnectionManager Bean
            ConnectionManager connMan = new ConnectionManager(service);
            try{
                Dictionary<String, Object> result = connMan.getProtocolInfo();
                String protocolInfo = (String)result.get("Sink");
                // With no Sink value, supportedMimeTypes is left as the new object had it and no
                // error is added.
                if(protocolInfo != null){
                    // TreeSet removes duplicates and sorts, so the same mime type from several
                    // entries appears once.
                    Set<String> mimeTypes = new TreeSet<String>();
                    //parse out all the mime types from the sink
                    String[] infos = protocolInfo.split(",");
                    String[] protocolInfoParts = null;
                    for(String info : infos){
                        protocolInfoParts = info.split(":");
                        // Entries with fewer than three colon fields are skipped. An empty Sink
                        // therefore gives an empty array.
                        if(protocolInfoParts.length > 2){
                            mimeTypes.add(protocolInfoParts[2]);
                        }
                    }
                    resp.setSupportedMimeTypes(mimeTypes.toArray(new String[0]));
                }
            }catch(Exception e){
                LogUtil.logError(this.logger, new StringBuilder().append("UPnPUtil.getDeviceCapabilities - Error getting device capabilites from ").append(deviceUUID).toString(), e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_GET_DEVICE_CAPABILITIES_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_GET_DEVICE_CAPABILITIES_ERROR.getErrorDescription(), new StringBuilder().append("Error getting device capabilites from ").append(deviceUUID).append(". Exception was:\n").append(e.getMessage()).append("\n").append(APIUtil.getStackTraceAsString(e)).toString());
                resp.addError(error);
            }
        }else{
            //device service not found
            resp.addError(APIUtil.getInvalidArgumentError(new StringBuilder().append("The device ").append(deviceUUID).append(" can not be found or does not contain the ")
                                                          .append("urn:upnp-org:serviceId:ConnectionManager").append(" service and hence the device capabilities can not be obtained.").toString()));
        }
        return resp;
    }

    /**
     * Gets all the devices of the specified type
     *
     * @param deviceType the type of device to return
     * @return a DeviceResponse object
     **/
    public DeviceResponse getDevicesByType(String deviceType){
        DeviceResponse resp = TypeFactory.getInstance(DeviceResponse.class);
        //for the specified type - get the devices from the device tracker
        List<Device> localDevices = this.deviceTracker.getDevices(deviceType);
        //finally add all of the found devices
        resp.setDevices(localDevices);
        return resp;
    }

    /**
     * Adds a device event listener
     *
     * @param deviceListener the device listener to add
     */
    public void addDeviceListener(DeviceListener deviceListener){
        this.deviceTracker.addDeviceListener(deviceListener);
    }

    /**
     * Removes a device event listener
     *
     * @param deviceListener the device listener to remove
     */
    public void removeDeviceListener(DeviceListener deviceListener){
        this.deviceTracker.removeDeviceListener(deviceListener);
    }

    /**
     * Gets the position info for the given player
     *
     * @param playerUUID the UUID of the player to get the position for
     * @return a PositionInfo object
     */
    public PositionInfo getPositionInfo(String playerUUID){
        PositionInfo resp = TypeFactory.getInstance(PositionInfo.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise get the position info
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                // InstanceID 0 is the AVTransport instance every call in this class targets.
                args.put("InstanceID", new Long(0));
                resp = PositionInfoFactory.createPositionInfoFromDictionary(avTransport.getPositionInfo(args));
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.getPositionInfo - Error calling getPositionInfo on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_GET_POSITION_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_GET_POSITION_ERROR.getErrorDescription(), "Error calling getPositionInfo media on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Moves forward by the given value in seconds
     *
     * @param playerUUID the UUID of the player to instruct
     * @param secondsToForward the number of seconds to forward
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse forward(String playerUUID, Long secondsToForward){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise perform the seek
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                //get the current position info to determine if the player is playing
                PositionInfo posInfo = this.getPositionInfo(playerUUID);
                if(!posInfo.hasError()){
                    //determine if the player is playing
                    String relPosition = posInfo.getRelativeTimePosition();
                    // "00:00:00" is taken as nothing loaded or started, and NOT_IMPLEMENTED as a
                    // player that cannot report position. Both refuse the seek.
                    if(APIUtil.hasValue(relPosition) && !relPosition.equals(ZERO_TIME) && !relPosition.equals(NOT_IMPLEMENTED)){
                        //convert the seconds to move forward into a time string
                        double currentPos = APIUtil.fromTimeString(relPosition);
                        // Seconds are added to the current position. For example "00:01:30" plus
                        // 15 gives 105 s. Nothing caps the result at the track length.
                        String timeString = APIUtil.toTimeString(currentPos+secondsToForward.longValue());
                        Dictionary<String, Object> args = new Hashtable<String, Object>();
                        args.put("InstanceID", new Long(0));
                        args.put("Unit", "REL_TIME");
                        args.put("Target", timeString);
                        LogUtil.logDebug(this.logger, "Setting time on player to: " + timeString + ", Time was: " + relPosition);
                        avTransport.seek(args);
                    }else{
                        //player not playing video or audio
                        resp.addError(new Error(ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE.getErrorCode(), ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE.getErrorDescription(), "Error calling forward on " + playerUUID + " as the player is currently not playing or pausing a video or audio track or the player does not support retrieval of the relative time position. The relative time position was: " + relPosition));
                    }
                }else{
                    //add in the original errors
                    resp.setErrors(posInfo.getErrors());
                    //unable to get the position info
                    resp.addError(new Error(ErrorCode.MEDIA_SERVICE_FORWARD_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_FORWARD_ERROR.getErrorDescription(), "Error getting the current state of the Transport on " + playerUUID + ". This is a prerequisite for calling forward. Is the player alive? Is the media (video or audio) paused or playing on the player?"));
                }
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.forward - Error calling forward on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_FORWARD_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_FORWARD_ERROR.getErrorDescription(), "Error calling forward on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Sets the muted state for the given player
     *
     * @param playerUUID the UUID of the player to instruct
     * @param isMute true for mute or false for unmuted
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse setMute(String playerUUID, Boolean isMute){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService rcservice = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:RenderingControl", playerUUID);
        //if the service is null return an error otherwise call the method
        if(rcservice != null){
            try{
                //get the RenderingControl Bean
                RenderingControl rendererControl = new RenderingControl(rcservice);
                rendererControl.setMute(isMute);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.setMute - Error setting mute on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_SET_MUTE_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_SET_MUTE_ERROR.getErrorDescription(), "Error setting the mute on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive? Does it it contain the RenderingControl service e.g. urn:upnp-org:serviceId:RenderingControl"));
        }
        return resp;
    }

    /**
     * Skips to the next video or audio track on the given player
     *
     * @param playerUUID the UUID of the player to the instruct
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse next(String playerUUID){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise calling next on that service
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("InstanceID", new Long(0));
                avTransport.next(args);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.next - Error calling next on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_NEXT_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_NEXT_ERROR.getErrorDescription(), "Error calling next on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Pauses the given player
     *
     * @param playerUUID the UUID of the player to instruct
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse pause(String playerUUID){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise pause playback on that service
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("InstanceID", new Long(0));
                avTransport.pause(args);
            }catch(NoSuchMethodException e){
                LogUtil.logWarn(this.logger, "Pause method was not supported - invoking stop on the service");
                //invoke the stop to force the player to follow the 'pause' functionality
                resp = this.stop(playerUUID);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.pause - Error calling pause on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_PAUSE_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_PAUSE_ERROR.getErrorDescription(), "Error calling pause on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /*
     * Gets the mimetypes for the given resource
     */
    private List<String> getResourceMimetypes(String resourceURI, String metadata){
        //parse out the mime type(s) from the resource e.g. look for protocolInfo=HTTP-GET:*:audio/x-flac:DLNA.ORG_PN=FLAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"
        List<String> mimes = new ArrayList<String>();
        if(metadata != null){
            // The metadata arrives XML-escaped, so its quotes would appear as entities and the
            // pattern, which needs literal quotes, would never match. It is unescaped before
            // matching. Every protocolInfo attribute in the document is collected, so one resource
            // can yield several mime types.
            Matcher protoMatcher = protocolInfoPattern.matcher(XMLUtil.unEscapeString(metadata));
            String[] protocolInfoParts;
            while(protoMatcher.find()){
                // The prefix `protocolInfo="` is 14 characters, so what is left is the attribute
                // value plus its closing quote. Fields are colon separated as
                // protocol:network:contentFormat:additionalInfo, so the mime type is the third
                // field. For example `http-get:*:audio/mpeg:*"` gives "audio/mpeg". Matches with
                // fewer than three fields add nothing.
                protocolInfoParts = protoMatcher.group().substring(14).split(":");
                if(protocolInfoParts.length > 2){
                    mimes.add(protocolInfoParts[2]);
                }
            }
        }
        // This guarantees the list is never empty. When no protocolInfo is found, the single entry
        // is guessed from the URI's file extension.
        if(mimes.size() == 0){
            //the metadata did not contain the protocolInfo so determine based on the file extension
            // The mime map is loaded once, by the first caller that has a Context (the media
            // source as it serves the phone's media); later callers' contexts are not used.
            mimes.add(MimeTypeHelper.getInstance(null).determineMimetype(resourceURI));
        }
        return mimes;
    }

    /*
     * Determines if a player supports the given resource i.e. mime type
     */
    private boolean doesPlayerSupportResource(String resourceURI, String metadata, DeviceCapabilities playerCapabilities){
        List<String> resourceMimetypes = this.getResourceMimetypes(resourceURI, metadata);
        boolean doesPlayerSupportMimetype = false;
        OuterLoop:
        for(String resourceMimetype : resourceMimetypes){
            for(String playerMimeType : playerCapabilities.getSupportedMimeTypes()){
                // A "*" entry in the player's list accepts any resource. Otherwise the strings
                // must be exactly equal, case included. The first hit ends both loops. An empty
                // supported list always gives false.
                if(resourceMimetype.equals(playerMimeType) || playerMimeType.equals(WILDCARD)){
                    doesPlayerSupportMimetype = true;
                    break OuterLoop;
                }
            }   
        }
        return doesPlayerSupportMimetype;
    }

    /**
     * Instructs the specified player to play the specified resource
     *
     * @param playerUUID the UUID of the player to play the video on
     * @param originalResourceURI the URI of the resource to play on the player
     * @param metadata the optional metadata for the resource
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse play(String playerUUID, String originalResourceURI, String metadata){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);

        //process any single play uris of the form dlna-playsingle: to return the url of the instructed resource.
        //Note that the single play URI is of the form dlna-playsingle://deviceUUID?iid=itemId
        String resourceURI =  this.handlePlaySingleURI(originalResourceURI);

        //validate the resourceURI
        try{
            //check that it is a valid url
            new URL(resourceURI);
        }catch(Exception e){
            resp.addError(APIUtil.getInvalidArgumentError("Invalid resource url submitted. Message was: " + e.getMessage()));
        }

        //carry on if there was no error
        if(!resp.hasError()){
            //validate the service id
            UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
            //if the service is null return an error otherwise play the resource on the player
            if(service != null){
                //play the resource
                LogUtil.logInfo(this.logger, "UPnPUtil.play - resourceURI: " + resourceURI + ", metadata: " + metadata);
                try{
                    //get the AVTransport Bean
                    AVTransport avTransport = new AVTransport(service);
                    Dictionary<String, Object> args = new Hashtable<String, Object>();
                    //stop any current playback
                    try{
                        //clear any parameters
                        ((Hashtable<String, Object>)args).clear();
                        args.put("InstanceID", new Long(0));
                        LogUtil.logInfo(this.logger, "UPnPUtil.play - calling initial stop...");
                        // A failure of this first stop is only logged and play goes on.
                        avTransport.stop(args);
                    }catch(Exception e){
                        LogUtil.logWarn(this.logger, "UPnPUtil.play - an error occurred calling initial AVTransport.stop", e);
                        //carry on
                    }
                    //get the device capabilites
                    DeviceCapabilities playerCapabilities = getDeviceCapabilities(playerUUID);
                    //if there was no error getting the device capabilties
                    if(!playerCapabilities.hasError()){
                        //determine if the player supports the mimetype
                        if(this.doesPlayerSupportResource(resourceURI, metadata, playerCapabilities)){
                            //first determine if the video is already playing by getting its transport state
                            boolean isPlaying = false;
                            try{
                                //clear any parameters
                                ((Hashtable<String, Object>)args).clear();
                                args.put("InstanceID", new Long(0));
                                LogUtil.logInfo(this.logger, "UPnPUtil.play - calling getTransportInfo...");
                                String transportState = (String)avTransport.getTransportInfo(args).get("CurrentTransportState");
                                if(transportState != null){
                                    if(transportState.equals("PLAYING")){
                                        isPlaying = true;
                                    }
                                }else{
                                    LogUtil.logWarn(this.logger, "UPnPUtil.play - transport state is null");
                                }
                            }catch(Exception e){
                                // When the state cannot be read, the device is assumed to be
                                // playing, which costs at most one extra stop before the URI is
                                // set.
                                LogUtil.logWarn(this.logger, "UPnPUtil.play - an error occurred calling AVTransport.getTransportInfo, assuming the device is playing", e);
                                //carry on and assume the device is playing
                                isPlaying = true;
                            }
                            LogUtil.logInfo(this.logger, "UPnPUtil.play - is playing: " + isPlaying);
                            //stop the playback again if the player is still playing
                            if(isPlaying){
                                try{
                                    //clear any parameters
                                    ((Hashtable<String, Object>)args).clear();
                                    args.put("InstanceID", new Long(0));
                                    LogUtil.logInfo(this.logger, "UPnPUtil.play - calling stop again because device reports that it is still playing...");
                                    avTransport.stop(args);
                                }catch(Exception e){
                                    LogUtil.logWarn(this.logger, "UPnPUtil.play - an error occurred calling AVTransport.stop again because device reports that it is still playing", e);
                                    //carry on
                                }
                            }
                            //set the URI of the media
                            try{
                                //clear any parameters
                                ((Hashtable<String, Object>)args).clear();
                                args.put("InstanceID", new Long(0));
                                // CurrentURI is re-escaped the same way as the res URLs inside the
                                // metadata. Empty metadata is sent as "".
                                args.put("CurrentURI", createValidEscapedUrl(resourceURI));
                                //encode the resource URI generated from UPnP
                                args.put("CurrentURIMetaData", (APIUtil.hasValue(metadata)) ? encodeResourceUriInDidl(metadata) : "");
                                LogUtil.logInfo(this.logger, "UPnPUtil.play - calling setAVTransportURI, resourceURI: " + resourceURI + ", metadata: " + metadata + "...");
                                avTransport.setAVTransportURI(args);
                            }catch(Exception e){
                                // From here on failures are rethrown, unlike the stops above, so
                                // the outer catch reports them as a play error.
                                throw new Exception("UPnPUtil.play - an error occurred calling AVTransport.setAVTransportURI", e);
                            }
                            //play it
                            try{
                                //clear any parameters
                                ((Hashtable<String, Object>)args).clear();
                                args.put("InstanceID", new Long(0));
                                // Speed "1" is normal playback speed.
                                args.put("Speed", "1");
                                LogUtil.logInfo(this.logger, "UPnPUtil.play - calling play...");
                                avTransport.play(args);
                            }catch(Exception e){
                                throw new Exception("UPnPUtil.play - an error occurred calling AVTransport.play", e);
                            }
                        }else{
                            //unsupported player mime type
                            Error error = new Error(ErrorCode.MEDIA_SERVICE_PLAYER_UNSUPPORTED_MIMETYPE_ERROR.getErrorCode(),
                                                    ErrorCode.MEDIA_SERVICE_PLAYER_UNSUPPORTED_MIMETYPE_ERROR.getErrorDescription(),
                                                    "Error the player does not support the resource mime type(s) " + Arrays.toString(this.getResourceMimetypes(resourceURI, metadata).toArray(new String[0])) + ". The player supported mimetypes are " + Arrays.toString(playerCapabilities.getSupportedMimeTypes()));
                            resp.addError(error);
                        }
                    }else{
                        //add the original error
                        resp.setErrors(playerCapabilities.getErrors());
                    }
                }catch(Exception e){
                    LogUtil.logError(this.logger, "UPnPUtil.play - Error playing " + resourceURI + " on " + playerUUID, e);
                    //return the error
                    Error error = new Error(ErrorCode.MEDIA_SERVICE_PLAY_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_PLAY_ERROR.getErrorDescription(), "Error playing " + resourceURI + " on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                    resp.addError(error);
                }
            }else{
                //player service not found
                resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
            }
        }
        return resp;
    }

    /*
     * Processes single play uris of the form dlna-playsingle://deviceUUID?iid=itemId and returns the url of the instructed resource,
     * or the original uri if it is not a single play uri or the resource cannot be found.
     */
    private String handlePlaySingleURI(String originalUri) {
        String returnUri = originalUri;
        
        try {
            // A string java.net.URI cannot parse, such as an http URL with a raw space, ends in
            // the catch below and is returned unchanged. java.net.URL may still accept it later.
            final URI uri = new URI(originalUri);
            // check if scheme is correct
            final String scheme = uri.getScheme();
            if (DLNA_PLAYSINGLE.equals(scheme)) {
                LogUtil.logInfo(logger, "UPnPUtil.handlePlaySingleURI - a single play URI was requested : "+originalUri); 
                // get the diviceId
                String deviceUUID = uri.getAuthority();
                String itemId = null;
                // now lets find the item id
                final String q = uri.getQuery();
                // The item id is everything after the first "iid=" to the end of the decoded
                // query, including any later parameters. For example "?iid=42" gives "42". The
                // match can also fall inside a longer name ending in "iid=".
                int itemIdArgIndex = (q != null) ? q.indexOf(ITEM_ID_ARG_PARAM) : -1;
                // if we find the item id param then extract it
                if (itemIdArgIndex != -1) {
                    // add length fof arg and start extracting after
                    itemIdArgIndex = (itemIdArgIndex +ITEM_ID_ARG_PARAM.length());
                    itemId = q.substring(itemIdArgIndex);
                }
                // if all params are found then return the url
                if (deviceUUID != null && itemId != null) {

                    //browse for that resource
                    NodeResponse nodeResponse = this.browse(deviceUUID, itemId, WILDCARD, DEFAULT_BROWSE_START_INDEX, DEFAULT_BROWSE_REQUEST_COUNT, DEFAULT_BROWSE_SORT_CRITERIA, "BrowseMetadata");

                    // if we  get nodes back
                    if (!nodeResponse.hasError()) {
                        if(nodeResponse.getNodes().size() > 0){
                            //use the first resource that has a protocol info
                            for(Resource resource : (nodeResponse.getNodes().get(0)).getResources()){
                                // The first resource with a protocolInfo wins. If none has one, or
                                // no node comes back, the original URI is returned.
                                if (resource.getProtocolInfo() != null) {
                                    returnUri = resource.getUrl();
                                    break;
                                }                               
                            }
                        }
                    }
                    // otherwise let and get out quick with log info
                    else {
                        LogUtil.logWarn(logger, "UPnPUtil.handlePlaySingleURI - error calling browse on deviceUUID : "+ deviceUUID + " , itemId "+itemId);
                        for (Error error : nodeResponse.getErrors()) {
                            LogUtil.logWarn(logger, "UPnPUtil.handlePlaySingleURI - " +error);
                        }
                    }
                }
                else {
                    LogUtil.logWarn(logger, "UPnPUtil.handlePlaySingleURI - a single play url was request but required elements not found, deviceUUID : "+ deviceUUID + " , itemId "+itemId);
                }

                
            }
            
        } catch (URISyntaxException e) {
            // if we get here then lets log and get out
            LogUtil.logError(logger, "UPnPUtil.handlePlaySingleURI -could not parse the URI : "+originalUri);
        }
        return returnUri;
    }

    /*
     * Returns a properly escaped url
     */
    private static String createValidEscapedUrl(String theUrl) throws Exception{

    	//decode the already escaped url
    	String decodedURL = decodeUrlPart(theUrl).trim();
    	// The url is split into its parts before they are decoded, so that an escaped '?' or '#'
    	// stays in its part.
    	String rawURL = theUrl.trim();
    	
    	String nonHttpProtocol = null;
	    //going via URL as it only supports a whose subset of protocols
	    if(!decodedURL.toLowerCase().startsWith(HTTP_PROTOCOL)){
	    	//its not a http prototocol so get out quickly
	        int colonIndex = theUrl.indexOf(COLON);
	    	// The colon is looked up in the raw argument, not the decoded one. A scheme longer
	    	// than 5 characters puts the colon past index 5, and the decoded text is then returned
	    	// with no re-escaping. For example "rtsp:" has its colon at 4 and is rewritten, but a
	    	// scheme like "custom:" has it at 6 and is returned as is. A string with no colon at
	    	// all makes substring(0, -1) throw.
	    	if(colonIndex > MIN_PROTOCOL_COLON_INDEX){
	    		return decodedURL;
	    	}else{
	    		nonHttpProtocol = theUrl.substring(0, colonIndex);
	    		// The short non-http scheme is swapped for "http" only so that java.net.URL will
	    		// split the string into parts. The original scheme is put back when the URI is
	    		// built below.
	    		rawURL = rawURL.replaceFirst(nonHttpProtocol, HTTP_PROTOCOL);
	    	}
	    }
    	URL url = new URL(rawURL);
    	// This restores the scheme that was swapped out above; for http(s) input, URL's own
    	// protocol is used.
    	String s = (nonHttpProtocol != null) ? nonHttpProtocol : url.getProtocol();
    	// The multi-argument URI constructor quotes characters that are illegal in each component,
    	// and toASCIIString also percent-encodes non-ASCII characters as UTF-8. For example a path
    	// "/a b.mp3" becomes "/a%20b.mp3". A port of -1 leaves the port out.
    	URI uri = new URI(s, decodeUrlPart(url.getUserInfo()), url.getHost(), url.getPort(), decodeUrlPart(url.getPath()),
    			decodeUrlPart(url.getQuery()), decodeUrlPart(url.getRef()));
    	decodedURL = uri.toASCIIString();
    	return decodedURL;
    }

    /*
     * Decodes the escapes in one part of a url. A '+' and a '%' that starts no escape stay as they
     * are, as in a url's path they are plain characters.
     */
    private static String decodeUrlPart(String part) throws Exception {
    	return (part == null) ? null : URLDecoder.decode(part.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"),
    			DEFAULT_CHARACTER_ENCODING);
    }

    /*
     * Escapes the resource URLs inside an XML escaped DIDL string and returns the XML escaped result
     */
    private String encodeResourceUriInDidl(String didlString) throws Exception{

        //decode the xml escaped DIDL to raw DIDL so it can use do some manipulation
        String xmlDecodedDidls =  XMLUtil.unEscapeString(didlString);

        //go via DIDLUtils to do the required manipulations
        List<DIDLObject> didlObjects = DIDLUtils.parse(xmlDecodedDidls);
        for (DIDLObject didlObject : didlObjects) {
            List<Res> ress = didlObject.getRes();
            for (Res res : ress) {
                String unencodedUrl = res.getUrl();
                // Each res URL goes through the same escaping as CurrentURI, so the URI and its
                // metadata match. An unparseable URL throws out of this method and fails the whole
                // play call.
                res.setUrl(createValidEscapedUrl(unencodedUrl));
            }
        }
        //regenerate the xml escaped didl string
        return XMLUtil.safeEscapeValue(DIDLUtils.toXML(didlObjects));
    }

    /**
     * Method that takes in a URL and performs encoding on any of the percent escapable characters already escaped
     */
    public String toString(URL url) { 
        StringBuffer sb = new StringBuffer(url.getProtocol());
        sb.append("://");
        sb.append(url.getHost());
        // A port of -1 means the URL gave none, so no ":port" is written and the scheme default
        // applies.
        if(url.getPort() != -1) {
            sb.append(':');
            sb.append(url.getPort());
        }
        // Only spaces in the path are escaped here. User info and the fragment are not carried
        // into the result.
        sb.append(url.getPath().replace(" ", "%20"));
        String query = url.getQuery();
        if(query != null) {
            try {
                //handle the an empty query string and an amersand followed by nothing e.g. key=value1&key=value2&
                StringBuffer qsb = new StringBuffer("");
                String ampersand = "&";
                // String.split drops trailing empty strings, so "k=1&" gives one part and no
                // trailing ampersand. A part without "=" is dropped entirely, and no ampersand is
                // written for it. For example "k=a b&x" becomes "k=a+b".
                String[] queryParts = query.split(ampersand);
                int indexOfequals = -1;
                for(int i = 0; i < queryParts.length; i++){
                    indexOfequals = queryParts[i].indexOf('=');
                    if(indexOfequals != -1){
                        if(qsb.length() > 0){
                            qsb.append(ampersand);
                        }
                        qsb.append(encodeValue(queryParts[i].substring(0, indexOfequals))).append("=").append(encodeValue(queryParts[i].substring(indexOfequals+1)));
                    }
                }
                query = qsb.toString();
            } catch (UnsupportedEncodingException e) {
                // On failure the unencoded query is kept. UTF-8 is an encoding every Java platform
                // must support.
                this.logger.log(LogService.LOG_WARNING ,"Error encoding " + query+", using original.", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sb.append('?');
            sb.append(query);
        }
        return sb.toString();
    }

    private static String encodeValue(String value) throws UnsupportedEncodingException{
        // Decoding before encoding keeps existing escapes from being doubled. For example "a%20b"
        // decodes to "a b" and encodes to "a+b", not "a%2520b". URLEncoder writes a space as "+",
        // unlike the path, which uses %20.
        return URLEncoder.encode(URLDecoder.decode(value, DEFAULT_CHARACTER_ENCODING), DEFAULT_CHARACTER_ENCODING);        	
    }

    /**
     * Determines if the current player state is playing
     *
     * @param playerUUID the playerUUID to instruct
     * @return a PlayingResponse object
     */
    public PlayingResponse isPlaying(String playerUUID){
        PlayingResponse resp = TypeFactory.getInstance(PlayingResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise perform the call
        if(service != null){
            //get the current position info to determine if the player is playing
            try{
                //get the current position info to determine if the player is playing
                PositionInfo posInfo = this.getPositionInfo(playerUUID);
                if(!posInfo.hasError()){
                    //determine if the player is playing
                    String relPosition = posInfo.getRelativeTimePosition();
                    // Position errors, or NOT_IMPLEMENTED, come back as errors rather than as
                    // playing=false.
                    if(APIUtil.hasValue(relPosition) && !relPosition.equals(NOT_IMPLEMENTED)){
                        //convert the relative position to seconds
                        double currentPos = APIUtil.fromTimeString(relPosition);
                        // Only the position is checked, so a paused track at a non-zero position
                        // also counts as playing, and "00:00:00" counts as not playing. Unlike
                        // forward, a zero position is not an error here.
                        if(currentPos > 0){
                            resp.setPlaying(true);
                        }else{
                            resp.setPlaying(false);
                        }
                    }else{
                        //player does not support retrieval of current position
                        resp.addError(new Error(ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE.getErrorCode(), ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE.getErrorDescription(), "Error calling isPlaying on " + playerUUID + ". The relative position was null or could not be retrieved.  The relative position was: " + relPosition));
                    }
                }else{
                    //add in the original errors
                    resp.setErrors(posInfo.getErrors());
                    //unable to get the position info
                    resp.addError(new Error(ErrorCode.MEDIA_SERVICE_RETRIEVE_PLAYER_STATE_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_RETRIEVE_PLAYER_STATE_ERROR.getErrorDescription(), "Error getting the current state of the Transport on " + playerUUID + ". This is a prerequisite for calling isPlaying. Is the player alive?"));
                }
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.isPlaying - Error checking wether the media is playing on  " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_IS_PLAYING_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_IS_PLAYING_ERROR.getErrorDescription(), "Error checking wether the media is playing on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Skips to the previous video or audio track on the given player
     *
     * @param playerUUID the UUID of the player to the instruct
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse previous(String playerUUID){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise calling previous on that service
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("InstanceID", new Long(0));
                avTransport.previous(args);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.previous - Error calling previous on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_PREVIOUS_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_PREVIOUS_ERROR.getErrorDescription(), "Error calling previous on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Resume the current media for the given player
     *
     * @param playerUUID the UUID of the player to instruct
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse resume(String playerUUID){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise get the player state
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("InstanceID", new Long(0));
                Dictionary<String, Object> returnArgs = avTransport.getTransportInfo(args);
                //get the transport state
                String transportState = (String)returnArgs.get("CurrentTransportState");
                if(transportState != null){
                    // Resume is only allowed from PAUSED_PLAYBACK. STOPPED or any other state is
                    // an error, not a restart. The same args, still holding InstanceID 0, get
                    // Speed added for Play.
                    if(transportState.equals("PAUSED_PLAYBACK")){
                        //the player is paused so start it
                        args.put("Speed", "1");
                        avTransport.play(args);
                    }else{
                        //error - you can only resume if paused
                        Error error = new Error(ErrorCode.MEDIA_SERVICE_RESUME_STATE_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_RESUME_STATE_ERROR.getErrorDescription(), "Error you can only call resume on a player if it is paused. The player uuid: " + playerUUID + " is in the state " + transportState);
                        resp.addError(error);
                    }
                }else{
                    //error could not get the player state
                    Error error = new Error(ErrorCode.MEDIA_SERVICE_RETRIEVE_PLAYER_STATE_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_RETRIEVE_PLAYER_STATE_ERROR.getErrorDescription(), "Error could not obtain the player state for " + playerUUID);
                    resp.addError(error);
                }
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.resume - Error resuming playback on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_RESUME_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_RESUME_ERROR.getErrorDescription(), "Error resuming playback on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Rewinds by the given value in seconds
     *
     * @param playerUUID the UUID of the player to instruct
     * @param secondsToRewind the number of seconds to rewind
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse rewind(String playerUUID, Long secondsToRewind){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise perform the seek
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                //get the current position info to determine if the player is playing
                PositionInfo posInfo = this.getPositionInfo(playerUUID);
                if(!posInfo.hasError()){
                    //determine if the player is playing
                    String relPosition = posInfo.getRelativeTimePosition();
                    // This uses the same not-playing rule as forward: empty, "00:00:00" or
                    // NOT_IMPLEMENTED refuse the seek.
                    if(APIUtil.hasValue(relPosition) && !relPosition.equals(ZERO_TIME) && !relPosition.equals(NOT_IMPLEMENTED)){
                        //convert the seconds to move back into a time string
                        double currentPos = APIUtil.fromTimeString(relPosition);
                        // For example "00:01:30" minus 15 gives 75 s. Nothing clamps at zero, so
                        // rewinding past the start hands a negative value to toTimeString.
                        String timeString = APIUtil.toTimeString(currentPos-secondsToRewind.longValue());
                        Dictionary<String, Object> args = new Hashtable<String, Object>();
                        args.put("InstanceID", new Long(0));
                        args.put("Unit", "REL_TIME");
                        args.put("Target", timeString);
                        LogUtil.logDebug(this.logger, "Setting time on player to: " + timeString + ", Time was: " + relPosition);
                        avTransport.seek(args);
                    }else{
                        //player not playing video or audio
                        resp.addError(new Error(ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE.getErrorCode(), ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE.getErrorDescription(), "Error calling rewind on " + playerUUID + " as the player is currently not playing or pausing a video or audio track or the player does not support retrieval of the relative time position. The relative time position was: " + relPosition));
                    }
                }else{
                    //add in the original errors
                    resp.setErrors(posInfo.getErrors());
                    //unable to get the position info
                    resp.addError(new Error(ErrorCode.MEDIA_SERVICE_REWIND_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_REWIND_ERROR.getErrorDescription(), "Error getting the current state of the Transport on " + playerUUID + ". This is a prerequisite for calling rewind. Is the player alive? Is the media (video or audio) paused or playing on the player?"));
                }
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.rewind - Error calling rewind on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_REWIND_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_REWIND_ERROR.getErrorDescription(), "Error calling rewind on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Gets the search capabilities of the specified media server
     *
     * @param mediaServerUUID the UUID of the media server to get the search capabilities for
     * @return a SearchCapabilities object
     */
    public SearchCapabilities getSearchCapabilities(String mediaServerUUID){
        SearchCapabilities resp = TypeFactory.getInstance(SearchCapabilities.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:ContentDirectory", mediaServerUUID);
        //if the service is null return an error otherwise perform the call
        if(service != null){
            //get the ContentDirectory Bean
            ContentDirectory cdir = new ContentDirectory(service);
            try{
                String searchCapabilities = (String)cdir.getSearchCapabilities().get("SearchCaps");
                // A missing SearchCaps becomes "", so callers never get null.
                if(searchCapabilities == null){
                    searchCapabilities = "";
                }
                resp.setSearchCapabilities(searchCapabilities);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.getSearchCapabilities - Error getting search capabilites from " + mediaServerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_GET_SEARCH_CAPABILITIES_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_GET_SEARCH_CAPABILITIES_ERROR.getErrorDescription(), "Error getting search capabilites from " + mediaServerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //media server service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media server " + mediaServerUUID + " could not be found. Is the media server still alive?"));
        }
        return resp;
    }

    /**
     * Performs a search
     *
     * @param mediaServerUUID the uuid of the media server to search
     * @param containerId the id of the container to search in
     * @param searchCriteria the search critera to be used as defined by the uPnP specification
     * @param filter the optional filter string to return only the stated elements as a comma separated list
     * @param startingIndex the starting index (used for paging)
     * @param requestedCount the maximum number of items to return
     * @param sortCriteria the sort criteria for the results
     * @return a NodeResponse object
     */
    public NodeResponse search(String mediaServerUUID, String containerId, String searchCriteria, String filter, Long startingIndex, Long requestedCount, String sortCriteria){
        NodeResponse resp = TypeFactory.getInstance(NodeResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:ContentDirectory", mediaServerUUID);
        //if the service is null return an error otherwise search on that service
        if(service != null){
            //get the ContentDirectory Bean
            ContentDirectory cdir = new ContentDirectory(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("ContainerID", containerId);
                // The criteria string is passed through unchanged. A null one, like any null
                // argument, makes Hashtable throw and is reported as a search error.
                args.put("SearchCriteria", searchCriteria);
                args.put("Filter", (!APIUtil.hasValue(filter)) ? WILDCARD : filter);
                args.put("StartingIndex", startingIndex);
                args.put("RequestedCount", requestedCount);
                // This uses the same defaults as browse: "*" for an empty filter and "" for an
                // empty sort.
                args.put("SortCriteria", (!APIUtil.hasValue(sortCriteria)) ? DEFAULT_BROWSE_SORT_CRITERIA : sortCriteria);

                Dictionary<String, Object> searchResult = cdir.search(args);

                String didl = APIUtil.getString(searchResult, "Result");
                Long numberReturned = APIUtil.getLong(searchResult, "NumberReturned");
                Long totalMatches = APIUtil.getLong(searchResult, "TotalMatches");
                Long updateId = APIUtil.getLong(searchResult, "UpdateID");

                LogUtil.logDebug(this.logger, "mediaServerUUID: " + mediaServerUUID + ", numberReturned: " + numberReturned + ", totalMatches: " + totalMatches + " updateId: " + updateId + "\n" + didl + "\n");

                List<Node> nodes = NodeFactory.getNodesFromDIDL(didl);

                //get the nodes
                resp.setNodes(nodes);
                //add the paging details
                resp.setPagingResponse(APIUtil.getPagingResponse(startingIndex, numberReturned, totalMatches, requestedCount));
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.search - Error searching media server " + mediaServerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_SEARCH_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_SEARCH_ERROR.getErrorDescription(), "Error occurred searching media server: " + mediaServerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //media server service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media server " + mediaServerUUID + " could not be found. Is the server still alive?"));
        }
        return resp;
    }

    /**
     * Gets the sort capabilities of the specified media server
     *
     * @param mediaServerUUID the UUID of the media server to get the sort capabilities for
     * @return a SortCapabilities object
     */
    public SortCapabilities getSortCapabilities(String mediaServerUUID){
        SortCapabilities resp = TypeFactory.getInstance(SortCapabilities.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:ContentDirectory", mediaServerUUID);
        //if the service is null return an error otherwise perform the call
        if(service != null){
            //get the ContentDirectory Bean
            ContentDirectory cdir = new ContentDirectory(service);
            try{
                String sortCapabilities = (String)cdir.getSortCapabilities().get("SortCaps");
                // A missing SortCaps becomes "", so callers never get null.
                if(sortCapabilities == null){
                    sortCapabilities = "";
                }
                resp.setSortCapabilities(sortCapabilities);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.getSortCapabilities - Error getting sort capabilites from " + mediaServerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_GET_SORT_CAPABILITIES_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_GET_SORT_CAPABILITIES_ERROR.getErrorDescription(), "Error getting sort capabilites from " + mediaServerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //media server service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media server " + mediaServerUUID + " could not be found. Is the media server still alive?"));
        }
        return resp;
    }

    /**
     * Stops the given player
     *
     * @param playerUUID the UUID of the player to the instruct
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse stop(String playerUUID){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService service = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:AVTransport", playerUUID);
        //if the service is null return an error otherwise stop playback on that service
        if(service != null){
            //get the AVTransport Bean
            AVTransport avTransport = new AVTransport(service);
            try{
                Dictionary<String, Object> args = new Hashtable<String, Object>();
                args.put("InstanceID", new Long(0));
                // pause also calls this when the device has no Pause action.
                avTransport.stop(args);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.stop - Error stopping media on " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_STOP_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_STOP_ERROR.getErrorDescription(), "Error stopping media on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive?"));
        }
        return resp;
    }

    /**
     * Sets the volume for the given player
     *
     * @param playerUUID the UUID of the player to instruct
     * @param volume the desired output level
     * @return an APIResponse containing an Error object if the call was not successful
     */
    public APIResponse setVolume(String playerUUID, Integer volume){
        APIResponse resp = TypeFactory.getInstance(APIResponse.class);
        //validate the service id
        UPnPService rcservice = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:RenderingControl", playerUUID);
        //if the service is null return an error otherwise set the volume on the player
        if(rcservice != null){
            try{
                //get the RenderingControl Bean
                RenderingControl rendererControl = new RenderingControl(rcservice);
                rendererControl.setVolume(volume);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.setVolume - Error setting the volume on  " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_SET_VOLUME_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_SET_VOLUME_ERROR.getErrorDescription(), "Error setting the volume on " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive? Does it it contain the RenderingControl service e.g. urn:upnp-org:serviceId:RenderingControl"));
        }
        return resp;
    }

    /**
     * Gets the volume information for the given player
     *
     * @param playerUUID the UUID of the player to instruct
     * @return a VolumeInfo object
     */
    public VolumeInfo getVolumeInfo(String playerUUID){
        VolumeInfo resp = TypeFactory.getInstance(VolumeInfo.class);
        //validate the service id
        UPnPService rcservice = this.deviceTracker.getDeviceService("urn:upnp-org:serviceId:RenderingControl", playerUUID);
        //if the service is null return an error otherwise get the volume information from the player
        if(rcservice != null){
            try{
                //get the RenderingControl Bean
                RenderingControl rendererControl = new RenderingControl(rcservice);
                //can mute is determined by if the service exposes a Mute state variable
                UPnPStateVariable sv = rcservice.getStateVariable("Mute");
                // Mute support is decided only by whether the service declares a Mute state
                // variable.
                boolean canMute =  sv != null;
                sv = rcservice.getStateVariable("Volume");
                //get the maximum volume allowed
                int maxVolume = -1;
                if(sv != null && sv.getMaximum() != null){
                    maxVolume = sv.getMaximum().intValue();
                }
                //get the minimum volume allowed
                int minVolume = -1;
                if(sv != null && sv.getMinimum() != null){
                    minVolume = sv.getMinimum().intValue();
                }
                //get the volume step
                int volumeStep = -1;
                if(sv != null && sv.getStep() != null){
                    volumeStep = sv.getStep().intValue();
                }
                //if volumeStep is 1 and maxVolume is 25 or above then base the volume step of max volume (so if max volume is 50 then step is 2)
                if(maxVolume >= 25 && volumeStep == 1){
                    // Integer division: a maximum of 100 gives a step of 5, and 25 gives 1, which
                    // is unchanged. Below 25 a step of 1 is kept.
                    volumeStep = maxVolume/20;
                }
                //get the current volume
                Integer currentVolume = rendererControl.getVolume();
                //get the mute state
                Boolean isMuted = rendererControl.getMute();
                //set all the values in the response
                resp.setCanMute(canMute);
                resp.setMaxVolume(new Integer(maxVolume));
                resp.setMinVolume(new Integer(minVolume));
                resp.setVolumeStep(new Integer(volumeStep));
                // A null current volume throws NullPointerException on unboxing, and the catch
                // below turns it into a volume info error.
                resp.setCurrentVolume(new Integer(currentVolume.intValue()));
                resp.setMute(isMuted);
            }catch(Exception e){
                LogUtil.logError(this.logger, "UPnPUtil.getVolumeInfo - Error getting volume information from  " + playerUUID, e);
                //return the error
                Error error = new Error(ErrorCode.MEDIA_SERVICE_VOLUME_INFO_ERROR.getErrorCode(), ErrorCode.MEDIA_SERVICE_VOLUME_INFO_ERROR.getErrorDescription(), "Error getting volume information from  " + playerUUID + ". Exception was:\n" + e.getMessage() + "\n" + APIUtil.getStackTraceAsString(e));
                resp.addError(error);
            }
        }else{
            //player service not found
            resp.addError(APIUtil.getInvalidArgumentError("The submitted media player " + playerUUID + " could not be found. Is the player still alive? Does it it contain the RenderingControl service e.g. urn:upnp-org:serviceId:RenderingControl"));
        }
        return resp;
    }
    
    /*
     * Prints the escaped form of a sample url
     */
    public static void main(String[] args) throws Exception {
        String rtspUrl = "HTTPs://192.168.0.18:554/WMPNSSv4/1491885292/0_ezlFRTZCM 0Y1LTQwQUYtNDExQi1CQkI2LTkwRDMxRDY1RjA5RH0uMC40.mp3";
        
        // The sample has an upper-case "HTTPs" scheme and a space in its path. The space comes out
        // as %20.
        System.out.println(createValidEscapedUrl(rtspUrl));
    }
}
