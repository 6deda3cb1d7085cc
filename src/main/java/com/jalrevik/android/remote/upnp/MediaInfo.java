package com.jalrevik.android.remote.upnp;

import java.util.Dictionary;

/**
 * The reply of an AVTransport GetMediaInfo action: the media loaded in the transport.
 */
public class MediaInfo {

    long nrTracks;
    String mediaDuration;
    String currentURI;
    String currentURIMetaData;

    /**
     * A missing argument leaves its field null (0 for the track count).
     */
    public MediaInfo(Dictionary output) {
	Number tracks = (Number)output.get("NrTracks");
	if (tracks != null) {
	    nrTracks = tracks.longValue();
	}
	mediaDuration = (String)output.get("MediaDuration");
	currentURI = (String)output.get("CurrentURI");
	currentURIMetaData = (String)output.get("CurrentURIMetaData");
    }
}
