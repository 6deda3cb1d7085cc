/*
 * Answers ContentDirectory, ConnectionManager and media-receiver-registrar actions, each taking
 * and returning a Dictionary of named arguments. Browse and search arguments go through a
 * MicrosoftShim, built from a map of container keys to IDs, which parses them into UPnPRequest
 * objects. Those requests are handed to MediaSource, and its UPnPResponse is turned back into a
 * Hashtable. A static systemUpdateId counter is created by the constructor and bumped by a
 * broadcast receiver whenever the media scanner finishes. UPnPResponse reads that counter into
 * each response's UpdateID, and start() and stop() register and remove the receiver. Protocol info
 * and the search and sort capability strings are computed once in the constructor and returned as
 * stored.
 */
package com.jalrevik.android.app.service.net.source.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalrevik.android.app.common._import.dlna.MimeType;
import com.jalrevik.android.app.common._import.protocol.ProtocolInfo;
import com.jalrevik.android.app.common._import.protocol.ProtocolInfoList;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.UPnPRequest;
import com.jalrevik.android.app.service.net.source.UPnPResponse;
import com.jalrevik.android.app.service.net.source.android.device.MediaSource;
import com.jalrevik.android.app.service.net.source.android.device.ms.MicrosoftShim;
import com.jalrevik.android.app.service.net.source.android.device.ms.MicrosoftUPnPProcessRequestException;
import com.jalrevik.upnp.templates.ConnectionManager1;
import com.jalrevik.upnp.templates.ContentDirectory1;
import com.jalrevik.upnp.templates.X_MS_MediaReceiverRegistrar1;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class AndroidContentDirectory implements ConnectionManager1, ContentDirectory1, X_MS_MediaReceiverRegistrar1
{
    private MediaScannerReceiver mediaScannerReceiver;

    private Context context;

    /**
     * Static, so one counter is shared by every instance and by UPnPResponse through
     * getSystemUpdateId. Each constructor call replaces it with a fresh counter at 0, so it must
     * be constructed before getSystemUpdateId is called.
     */
    private static AtomicLong systemUpdateId;

    private ProtocolInfoList protocolInfoList;

    private String searchCapabilities;

    private String sortCapabilities;

    private MicrosoftShim microsoftShim;

    private CoreManager coreManager;

    private MediaSource mediaSource;

    /**
     * Creates the content directory.
     * @param context Used to access low level system resources 
     */
    public AndroidContentDirectory(final Context context, final String httpServiceIPAddress, final int httpServicePort)
    {
        this.context = context;

        systemUpdateId = new AtomicLong(0);

        // The cast requires the application context to be a CoreManager; any other Application
        // class makes construction throw ClassCastException.
        this.coreManager = (CoreManager)context.getApplicationContext();

        this.mediaSource = new MediaSource(context, httpServiceIPAddress, httpServicePort);

        // Listen for changes to the system content directory.
        this.mediaScannerReceiver = new MediaScannerReceiver();

        // These three calls go to the private no-argument helpers, not to the Dictionary-taking
        // action overrides of the same names. Their results are cached in fields and served
        // unchanged by the matching actions.
        protocolInfoList = getProtocolInfoList();

        searchCapabilities = getSearchCapabilities();

        sortCapabilities = getSortCapabilities();

        Log.d("Jalrevik-ContentDir", "AndroidContentDirectory.constructor - protocolInfoList: " + protocolInfoList);
        Log.d("Jalrevik-ContentDir", "AndroidContentDirectory.constructor - searchCapabilities: " + searchCapabilities);
        Log.d("Jalrevik-ContentDir", "AndroidContentDirectory.constructor - sortCapabilities: " + sortCapabilities);

        // Setup shim.
        final Map<String, String> containerIdMap = new HashMap<>();
        // Keys are looked up inside MicrosoftShim; the ID strings are passed through exactly as
        // written here.
        containerIdMap.put("MUSIC_ROOT", "0$$0");
        containerIdMap.put("MUSIC_ALL", "0$$0$$1");
        containerIdMap.put("MUSIC_ALBUMS", "0$$0$$0");
        containerIdMap.put("MUSIC_ARTISTS", "0$$0$$2");
        containerIdMap.put("MUSIC_GENRES", "0$$0$$3");
        containerIdMap.put("VIDEO_ALL", "0$$1$$1");
        containerIdMap.put("PHOTO_ALL", "0$$2$$1");

        this.microsoftShim = new MicrosoftShim(containerIdMap);
    }

    public void start()
    {
        // The scanner-finished broadcast carries a file URI as its data. An IntentFilter only
        // matches intents with data when it declares that data's scheme, so without
        // addDataScheme("file") the receiver would never fire.
        final IntentFilter filter = new IntentFilter("android.intent.action.MEDIA_SCANNER_FINISHED");
        filter.addDataScheme("file");
        context.registerReceiver(this.mediaScannerReceiver, filter);
    }

    public void stop()
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when stop() runs without start() or runs twice. That exception is swallowed
        // so stop() can be called freely.
        try
        {
            context.unregisterReceiver(mediaScannerReceiver);
        }
        catch (final Exception e)
        {
            /* If we fail unregister we don't really care */
        }
    }

    private class MediaScannerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The action is checked again even though the filter admits only this action. Each
            // finished scan raises the counter by one, so an UpdateID of 3 means three scans
            // completed since construction.
            if (intent.getAction().equals("android.intent.action.MEDIA_SCANNER_FINISHED"))
            {
                // incrementAndGet keeps the update atomic, so concurrent readers of
                // getSystemUpdateId see either the old or the new value.
                systemUpdateId.incrementAndGet();
                Log.i("Jalrevik-ContentDir", "AndroidContentDirectory.MediaScannerReceiver.onReceive - media scanner finished, updated systemUpdateId: " + systemUpdateId);
            }
        }
    }

    public static long getSystemUpdateId()
    {
        return systemUpdateId.get();
    }

    /**
     * Every failure is logged and replaced by an empty response (0 returned, 0 matches, empty
     * Result, current UpdateID), so no exception from parsing or MediaSource reaches the caller.
     * If parsing fails, upnpRequest is still null when logged.
     */
    @Override
    public Dictionary browse(Dictionary arg) throws Exception
    {
        Log.i("Jalrevik-ContentDir",  "AndroidContentDirectory.browse - **** start ****, dict: " + arg);

        UPnPRequest upnpRequest = null;
        UPnPResponse upnpResponse = null;

        try
        {
            upnpRequest = microsoftShim.parseBrowseRequest(arg);

            // The self-destruct reset sits after parsing, so only requests the shim accepts reset
            // it.
            this.coreManager.resetSelfDestruct("Jalrevik Android Media Source");

            upnpResponse = this.mediaSource.handleBrowse(upnpRequest);
        }
        catch (MicrosoftUPnPProcessRequestException e)
        {
            // Shim errors are logged with the message alone; the catch below logs every other
            // exception with its stack trace.
            Log.e("Jalrevik-ContentDir", "AndroidContentDirectory.browse - an error occurred handling the browse request: " + upnpRequest + " [" + e.getMessage() + "]");
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-ContentDir", "AndroidContentDirectory.browse - an error occurred handling the browse request: " + upnpRequest, e);
        }

        final Hashtable<String, Object> resp;
        if (upnpResponse != null)
        {
            resp = upnpResponse.toDictionary();
        }
        else
        {
            Log.w("Jalrevik-ContentDir", "AndroidContentDirectory.browse - generating empty UPnP response");
            resp = UPnPResponse.generateEmptyResponse();
        }
        Log.i("Jalrevik-ContentDir", "AndroidContentDirectory.browse - **** finish ****, resp: " + resp);
        
        return resp;
    }

    /**
     * The shim may turn a search into a browse request. That request is then serialised with
     * toDictionary and fed back through browse, which parses it again and resets self-destruct a
     * second time.
     */
    @Override
    public Dictionary search(Dictionary arg) throws Exception
    {
        Log.i("Jalrevik-ContentDir", "AndroidContentDirectory.search - **** start ****, dict: " + arg);
      
        UPnPRequest upnpRequest = null;
        Hashtable<String, Object> resp = null;

        try
        {
            upnpRequest = microsoftShim.parseSearchRequest(arg);

            this.coreManager.resetSelfDestruct("Jalrevik Android Media Source");

            if (upnpRequest.getRequestType() == UPnPRequest.REQUEST_TYPE.BROWSE)
            {
                Log.i("Jalrevik-ContentDir", "AndroidContentDirectory.search - converted search request to browse request, upnpRequest: " + upnpRequest);
                // The cast holds because browse always returns a Hashtable, either from
                // toDictionary or from generateEmptyResponse.
                resp = (Hashtable<String, Object>) browse(upnpRequest.toDictionary());
            }
            else
            {
                // Here the request is a SEARCH. A null UPnPResponse is replaced by the empty
                // response, like a thrown exception.
                final UPnPResponse upnpResponse = mediaSource.handleSearch(upnpRequest);

                if (upnpResponse != null)
                {
                    resp = upnpResponse.toDictionary();
                }
                else
                {
                    Log.w("Jalrevik-ContentDir", "AndroidContentDirectory.search - generating empty UPnP response");
                    resp = UPnPResponse.generateEmptyResponse();
                }
            }
        }
        catch (MicrosoftUPnPProcessRequestException e)
        {
            Log.e("Jalrevik-ContentDir", "AndroidContentDirectory.search - an error occurred handling the search request: " + upnpRequest + " [" + e.getMessage() + "]");
        }
        catch (Exception e)
        {
            Log.e("Jalrevik-ContentDir", "AndroidContentDirectory.search - an error occurred handling the search request: " + upnpRequest, e);
        }

        // This null check covers both catch blocks, so a failed search still yields the empty
        // response rather than null.
        if (resp == null)
        {
            Log.w("Jalrevik-ContentDir", "AndroidContentDirectory.search - generating empty UPnP response");
            resp = UPnPResponse.generateEmptyResponse();
        }

        Log.i("Jalrevik-ContentDir", "AndroidContentDirectory.search - **** finish ****, resp: " + resp);

        return resp;
    }

    @Override
    public Dictionary getSearchCapabilities(Dictionary arg) throws Exception
    {
        Hashtable<String, Object> result = new Hashtable<String, Object>();

        result.put("SearchCaps", searchCapabilities);

        return result;
    }

    @Override
    public Dictionary getSortCapabilities(Dictionary arg) throws Exception
    {
        Hashtable<String, Object> result = new Hashtable<String, Object>();

        result.put("SortCaps", sortCapabilities);

        return result;
    }

    @Override
    public Dictionary getSystemUpdateID(Dictionary arg) throws Exception
    {
        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // The same counter value that UPnPResponse puts into UpdateID for browse and search
        // results.
        results.put("Id", systemUpdateId.get());

        return results;
    }

    /**
     * Like the other object, resource and connection actions below, it checks that each required
     * argument is a present, non-empty String. It throws a plain Exception otherwise and, once the
     * checks pass, returns an empty Hashtable. A non-String argument value fails with
     * ClassCastException in the cast.
     */
    @Override
    public Dictionary createObject(Dictionary arg) throws Exception
    {
        String containerId = (String) arg.get("ContainerID");
        String element = (String) arg.get("Elements");

        if (!hasValue(containerId) || !hasValue(element))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement CreateObject 

        return results;
    }

    @Override
    public Dictionary updateObject(Dictionary arg) throws Exception
    {
        String objectId = (String) arg.get("ObjectID");
        String currentTagValue = (String) arg.get("CurrentTagValue");
        String newTagValue = (String) arg.get("NewTagValue");

        if (!hasValue(objectId) || !hasValue(currentTagValue) || !hasValue(newTagValue))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement UpdateObject 

        return results;
    }

    @Override
    public Dictionary destroyObject(Dictionary arg) throws Exception
    {
        String objectId = (String) arg.get("ObjectID");

        if (!hasValue(objectId))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement DestroyObject 

        return results;
    }

    @Override
    public Dictionary createReference(Dictionary arg) throws Exception
    {
        String containerId = (String) arg.get("ContainerID");
        String objId = (String) arg.get("ObjectID");

        if (!hasValue(containerId) || !hasValue(objId))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement CreateReference 

        return results;
    }

    @Override
    public Dictionary importResource(Dictionary arg) throws Exception
    {
        String srcUri = (String) arg.get("SourceURI");
        String dstUri = (String) arg.get("DestinationURI");

        if (!hasValue(srcUri) || !hasValue(dstUri))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement ImportResource 

        return results;
    }

    @Override
    public Dictionary exportResource(Dictionary arg) throws Exception
    {
        String srcUri = (String) arg.get("SourceURI");
        String dstUri = (String) arg.get("DestinationURI");

        if (!hasValue(srcUri) || !hasValue(dstUri))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement ExportResource 

        return results;
    }

    @Override
    public Dictionary deleteResource(Dictionary arg) throws Exception
    {
        String resourceUri = (String) arg.get("ResourceURI");

        if (!hasValue(resourceUri))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement DeleteResource 

        return results;
    }

    @Override
    public Dictionary getTransferProgress(Dictionary arg) throws Exception
    {
        String transferId = (String) arg.get("TransferID");

        if (!hasValue(transferId))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement GetTransferProgress 

        return results;
    }

    @Override
    public Dictionary stopTransferResource(Dictionary arg) throws Exception
    {
        String transferId = (String) arg.get("TransferID");

        if (!hasValue(transferId))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement StopTransferResource 

        return results;
    }

    /**
     * Get the protocols supported by the media source.
     * These are returned as a dictionary through the "Source" key.
     */
    @Override
    public Dictionary getProtocolInfo(Dictionary arg) throws Exception
    {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        // The protocol list is built once in the constructor, so later changes to MimeType are not
        // reflected until a new instance is created.
        result.put("Source", protocolInfoList.getProtocolInfoList());
        return result;
    }

    @Override
    public Dictionary prepareForConnection(Dictionary arg) throws Exception
    {
        String remoteProtocolInfo = (String) arg.get("RemoteProtocolInfo");
        String peerConnectionManager = (String) arg.get("PeerConnectionManager");
        String peerConnectionId = (String) arg.get("PeerConnectionID");

        if (!hasValue(remoteProtocolInfo) || !hasValue(peerConnectionManager) ||
                !hasValue(peerConnectionId))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement PrepareForConnection 

        return results;
    }

    @Override
    public Dictionary connectionComplete(Dictionary arg) throws Exception
    {
        String connectionId = (String) arg.get("ConnectionID");

        if (!hasValue(connectionId))
        {
            throw new Exception("Invalid arguments submitted");
        }

        Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO Implement ConnectionComplete 

        return results;
    }

    @Override
    public Dictionary getCurrentConnectionIDs(final Dictionary arg) throws Exception
    {
        // ConnectionIDs is returned as an empty string on every call.
        final Hashtable<String, Object> result = new Hashtable<String, Object>();

        // TODO implement getCurrentConnectionIDs 
        result.put("ConnectionIDs", "");

        return result;
    }

    @Override
    public Dictionary getCurrentConnectionInfo(Dictionary arg) throws Exception
    {
        // Unlike the other actions, ConnectionID is cast to Integer, so a String value here fails
        // with ClassCastException instead of the null-check message.
        final Integer connectionId = (Integer) arg.get("ConnectionID");

        if (connectionId == null)
        {
            throw new Exception("You must submit the ConnectionID you want to get the information for.");
        }

        final Hashtable<String, Object> results = new Hashtable<String, Object>();

        // TODO implement getCurrentConnectionInfo 
        
        return results;
    }

    @Override
    public Dictionary isAuthorized(Dictionary arg) throws Exception
    {
        final Dictionary<String, Object> result = new Hashtable<String, Object>();

        // Result is 1 for every call; the argument is never read.
        result.put("Result", 1);

        return result;
    }

    @Override
    public Dictionary isValidated(final Dictionary arg) throws Exception
    {
        return new Hashtable<String, Object>();
    }

    @Override
    public Dictionary registerDevice(final Dictionary arg) throws Exception
    {
        return new Hashtable<String, Object>();
    }

    /**
     * Walks every MimeType and every protocol info string of its DLNA type. It keeps only entries
     * whose protocol is "http-get" and whose network is "*". For example,
     * "http-get:*:audio/mpeg:*" is kept, while an entry with protocol "rtsp-rtp-udp" is dropped.
     */
    private ProtocolInfoList getProtocolInfoList()
    {
        final ProtocolInfoList protocolInfoList = new ProtocolInfoList();

        for (final MimeType type : MimeType.values())
        {
            for (String info : type.getDNLAType().getAllProtocolInfo())
            {
                ProtocolInfo protocolInfo = new ProtocolInfo(info);

                if (protocolInfo.getProtocol().equals("http-get") && protocolInfo.getNetwork().equals("*"))
                {
                    protocolInfoList.add(protocolInfo);
                }
            }
        }

        return protocolInfoList;
    }

    /*
     * Fields that we can search on, e.g. restrict search by song name.
     */
    private String getSearchCapabilities()
    {
        // Produces "upnp:class,dc:title,res@size,upnp:artist,upnp:album", with comma separators
        // and no spaces.
        final StringBuilder buf = new StringBuilder();

        // Music files.
        buf.append("upnp:class");
        buf.append(",");
        buf.append("dc:title");
        buf.append(",");
        buf.append("res@size");
        buf.append(",");
        buf.append("upnp:artist");
        buf.append(",");
        buf.append("upnp:album");

        return buf.toString();
    }

    /*
     * Fields that we can sort on, e.g. order results by song name.
     */
    private String getSortCapabilities()
    {
        // Produces "dc:title,res@size,upnp:artist,upnp:album"; upnp:class is searchable but not
        // listed as sortable.
        final StringBuilder buf = new StringBuilder();

        buf.append("dc:title");
        buf.append(",");
        buf.append("res@size");
        buf.append(",");
        buf.append("upnp:artist");
        buf.append(",");
        buf.append("upnp:album");

        return buf.toString();
    }

    /**
     * Both null and "" count as missing, while a whitespace-only string such as " " counts as a
     * value.
     */
    private boolean hasValue(final String value)
    {
        return value != null && value.length() != 0;
    }
}
