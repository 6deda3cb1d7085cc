package com.jalrevik.android.app.service.net.source;

import com.jalrevik.android.app.service.net.source.android.AndroidContentDirectory;

import java.util.Hashtable;

/**
 * The UPnPResponse class is a container for all results of a UPnP request for the PMS, with
 * a method to convert an instance of this class into a Hashtable to be returned as the response for
 * requests.
 * 
 */
public final class UPnPResponse
{
    private long numReturned;
    private long totalMatches;
    private String result;

    public UPnPResponse(final String result, final long numReturned, final long totalMatches)
    {
        this.result = result;
        this.numReturned = numReturned;
        this.totalMatches = totalMatches;
    }

    /**
     * UpdateID is read when this is called, not when the response is built, so it reflects any
     * media scans in between. This needs an AndroidContentDirectory to have been constructed,
     * since the counter is created there.
     */
    public Hashtable<String, Object> toDictionary()
    {
        final Hashtable<String, Object> dict = new Hashtable<String, Object>();
        dict.put("NumberReturned", numReturned);
        dict.put("TotalMatches", totalMatches);
        dict.put("Result", result);
        dict.put("UpdateID", AndroidContentDirectory.getSystemUpdateId());
        return dict;
    }

    /**
     * Empty Result with zero NumberReturned and TotalMatches, used when a request produced no
     * response.
     */
    public static Hashtable<String, Object> generateEmptyResponse()
    {
        final UPnPResponse response = new UPnPResponse("", 0, 0);
        return response.toDictionary();
    }

    @Override
    public String toString()
    {
        return "[numReturned=" + numReturned + ",totalMatches=" + totalMatches + ",result=" + result + "]";
    }
}
