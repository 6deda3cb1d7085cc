package com.jalrevik.android.app.service.net.source;

import com.jalrevik.android.app.common.util.log.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The UPnPRequest Object is a wrapper class for incoming XML process requests. This object is used to
 * conveniently parse search or browse requests and makes use of the SortProcessor
 * and SearchProcessor to perform their respective operations on the data being requested.
 * </br></br>
 * The requests can take two forms:
 * <ul>
 * <li>
 * {@link UPnPRequest#parseBrowseRequest(Dictionary)} - browse request
 * </li>
 * <li>
 * {@link UPnPRequest#parseSearchRequest(Dictionary)} - search request
 * </li>
 * </ul>
 * 
 */
public final class UPnPRequest
{
    /**
     * Set only by the parse methods or setRequestType; toDictionary and toString use it to choose
     * which keys and fields to emit.
     */
    public enum REQUEST_TYPE
    {
        BROWSE, SEARCH
    }

    private REQUEST_TYPE requestType;

    private String id;

    private String browseFlag;

    private String filter;

    private long startingIndex;

    private long requestedCount;

    private SortProcessor sortProcessor;

    private SearchProcessor searchProcessor;

    public static final String JALREVIK_INET_ADDRESS = "x_jalrevik_inetaddr";

    private String jalrevikInetAddress;

    public static final String JALREVIK_USER_AGENT = "x_jalrevik_useragent";

    private String jalrevikUserAgent;

    private UPnPRequest()
    {

    }

    /**
     * Creates a new UPnPRequest Object which represents a <b>browse</b>
     * request that will be processed later
     * 
     * @param request The Browse query request <b>Must</b> contain these arguments
     * </br>
     *            <ul>
     *            <li>
     *            ObjectID: The ID name of the
     *            object in the data structure to begin browsing from</li>
     *            <li>
     *            BrowseFlag: the string value can
     *            be BrowseMetadata or
     *            BrowseDirectChildren</li>
     *            <li>Filter: the meta data to be
     *            returned</li>
     *            <li>StartingIndex: the starting
     *            index of items you are requesting</li>
     *            <li>RequestedCount: the total
     *            number of results you are requesting</li>
     *            </ul>
     *            SortCriteria is optional, a <code>null or empty String</code> is natural order
     * @throws UPnPProcessRequestException if the processer has problem processing
     * the request.
     */
    public static UPnPRequest parseBrowseRequest(final Dictionary request) throws UPnPProcessRequestException
    {
        // Every failure inside is rewrapped as one parse exception with the original as its cause.
        // This includes the missing-argument exceptions thrown below, a ClassCastException from a
        // non-String value, and a NumberFormatException from an overlong number.
        try
        {
            final UPnPRequest processRequest = new UPnPRequest();
            processRequest.requestType = REQUEST_TYPE.BROWSE;

            final Object oId = request.get("ObjectID");
            if (oId == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "ObjectID");
            }
            processRequest.id = (String) oId;

            final Object oBrowseFlag = request.get("BrowseFlag");
            if (oBrowseFlag == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "BrowseFlag");
            }
            // The flag must exactly match one of the two allowed values, case included; any other
            // value is rejected before it is stored.
            if (!(oBrowseFlag.equals("BrowseMetadata")) && !(oBrowseFlag.equals("BrowseDirectChildren")))
            {
                throw new UPnPProcessRequestException("The browse flag must have the value "
                        + "BrowseMetadata or " + "BrowseDirectChildren");
            }
            processRequest.browseFlag = (String) oBrowseFlag;

            final Object oFilter = request.get("Filter");
            if (oFilter == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "Filter");
            }
            processRequest.filter = (String) oFilter;

            // A value that is present but not numeric becomes -1, not null. Only a missing key, or
            // a value of another type such as Integer, reaches this error.
            Long startingIndex = getLong(request, "StartingIndex");
            if (startingIndex == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "StartingIndex");
            }
            processRequest.startingIndex = (long) startingIndex;

            final Long requestedCount = getLong(request, "RequestedCount");
            if (requestedCount == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "RequestedCount");
            }
            processRequest.requestedCount = (long) requestedCount;

            // SortCriteria is optional, so a missing key passes null through to SortProcessor.
            processRequest.sortProcessor = new SortProcessor((String) request.get("SortCriteria"));

            /* This is an extra parameter we stuffed in, if it exists we need to
             * get it.
             */
            processRequest.jalrevikInetAddress = (String) request.get(JALREVIK_INET_ADDRESS);

            /*
             * Optional user agent passed along with the request.
             */
            processRequest.jalrevikUserAgent = (String) request.get(JALREVIK_USER_AGENT);

            return processRequest;
        }
        catch (Exception e)
        {
            throw new UPnPProcessRequestException("An error occurred parsing the browse request", e);
        }
    }

    /**
     * Creates a new UPnPRequest Object which represents a <b>search</b>
     * request that will be processed later
     * 
     * @param request The Search query request <b>Must</b> contain these arguments
     * </br>
     *            <ul>
     *            <li>
     *            ContainerID: The ID name of the
     *            object in the data structure to begin browsing from</li>
     *            <li>
     *            SearchCriteria: the search
     *            criteria used to search the data structure</li>
     *            <li>Filter: the meta data to be
     *            returned</li>
     *            <li>StartingIndex: the starting
     *            index of items you are requesting</li>
     *            <li>RequestedCount: the total
     *            number of results you are requesting</li>
     *            </ul>
     *            SortCriteria is optional, a <code>null or empty String</code> is natural order
     * @throws UPnPProcessRequestException if the processer has problem processing
     * the request.
     */
    public static UPnPRequest parseSearchRequest(final Dictionary request) throws UPnPProcessRequestException
    {
        try
        {
            final UPnPRequest processRequest = new UPnPRequest();
            processRequest.requestType = REQUEST_TYPE.SEARCH;

            final Object oContainerId = request.get("ContainerID");
            if (oContainerId == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "ContainerID");
            }
            processRequest.id = (String) oContainerId;

            final Object oSearchCriteria = request.get("SearchCriteria");
            if (oSearchCriteria == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "SearchCriteria");
            }
            // The criteria string is held only by SearchProcessor; toDictionary reads it back from
            // there.
            processRequest.searchProcessor = new SearchProcessor((String) oSearchCriteria);

            final Object oFilter = request.get("Filter");
            if (oFilter == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "Filter");
            }
            processRequest.filter = (String) oFilter;

            Long startingIndex = getLong(request, "StartingIndex");
            if (startingIndex == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "StartingIndex");
            }
            processRequest.startingIndex = (long) startingIndex;

            final Long requestedCount = getLong(request, "RequestedCount");
            if (requestedCount == null)
            {
                throw new UPnPProcessRequestException(
                        "The UPnP request must contain the argument: " + "RequestedCount");
            }
            processRequest.requestedCount = (long) requestedCount;

            processRequest.sortProcessor = new SortProcessor((String) request.get("SortCriteria"));

            /* This is an extra parameter we stuffed in, if it exists we need to
             * get it.
             */
            processRequest.jalrevikInetAddress = (String) request.get(JALREVIK_INET_ADDRESS);

            /*
             * Optional user agent passed along with the request.
             */
            processRequest.jalrevikUserAgent = (String) request.get(JALREVIK_USER_AGENT);

            return processRequest;
        }
        catch (Exception e)
        {
            throw new UPnPProcessRequestException("An error occurred parsing the search request", e);
        }
    }

    /**
     * Rebuilds an argument dictionary in the shape the parse methods accept, so a request can be
     * fed back through browse. Any type other than BROWSE, including null, is written with the
     * search keys.
     */
    public Hashtable<String, Object> toDictionary()
    {
        final Hashtable<String, Object> request = new Hashtable<>();

        // Browse
        if (requestType == REQUEST_TYPE.BROWSE)
        {
            request.put("ObjectID", id);
            request.put("BrowseFlag", browseFlag);
            // Search
        }
        else
        {
            request.put("ContainerID", id);
            request.put("SearchCriteria", searchProcessor.getSearchCriteria());
        }

        request.put("Filter", filter);
        // Stored as a Long, which getLong accepts directly without parsing it again.
        request.put("StartingIndex", startingIndex);
        request.put("RequestedCount", requestedCount);
        if (sortProcessor.getSortCriteria() != null)
        {
            request.put("SortCriteria", sortProcessor.getSortCriteria());
        }

        if (jalrevikInetAddress != null)
        {
            request.put(JALREVIK_INET_ADDRESS, jalrevikInetAddress);
        }
        if (jalrevikUserAgent != null)
        {
            request.put(JALREVIK_USER_AGENT, jalrevikUserAgent);
        }

        return request;
    }

    public REQUEST_TYPE getRequestType()
    {
        return requestType;
    }

    public void setRequestType(final REQUEST_TYPE requestType)
    {
        this.requestType = requestType;
    }

    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getBrowseFlag()
    {
        return browseFlag;
    }

    public void setBrowseFlag(final String browseFlag)
    {
        this.browseFlag = browseFlag;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter(final String filter)
    {
        this.filter = filter;
    }

    public long getStartingIndex()
    {
        return startingIndex;
    }

    public void setStartingIndex(final long startingIndex)
    {
        this.startingIndex = startingIndex;
    }

    public long getRequestedCount()
    {
        return requestedCount;
    }

    public void setRequestedCount(final long requestedCount)
    {
        this.requestedCount = requestedCount;
    }

    public SortProcessor getSortProcessor()
    {
        return sortProcessor;
    }

    public void setSortProcessor(final SortProcessor sortProcessor)
    {
        this.sortProcessor = sortProcessor;
    }

    public SearchProcessor getSearchProcessor()
    {
        return searchProcessor;
    }

    public void setSearchProcessor(final SearchProcessor searchProcessor)
    {
        this.searchProcessor = searchProcessor;
    }

    public String getJalrevikInetAddress()
    {
        return jalrevikInetAddress;
    }

    public void setJalrevikInetAddress(final String jalrevikInetAddress)
    {
        this.jalrevikInetAddress = jalrevikInetAddress;
    }

    public String getJalrevikUserAgent()
    {
        return jalrevikUserAgent;
    }

    public void setJalrevikUserAgent(final String jalrevikUserAgent)
    {
        this.jalrevikUserAgent = jalrevikUserAgent;
    }

    @Override
    public String toString()
    {
        String ret = "[";
        // A request with no type prints as "[]".
        if (requestType != null && requestType == REQUEST_TYPE.BROWSE)
        {
            ret += "requestType=" + requestType + ",id=" + id
                    + ",browseFlag=" + browseFlag + ",filter=" + filter
                    + ",startingIndex=" + startingIndex
                    + ",requestedCount=" + requestedCount + ",sortProcessor=" + sortProcessor
                    + ",jalrevikInetAddress=" + jalrevikInetAddress
                    + ",jalrevikUserAgent=" + jalrevikUserAgent;
        }
        else if (requestType != null && requestType == REQUEST_TYPE.SEARCH)
        {
            ret += "requestType=" + requestType + ",id=" + id
                    + ",searchProcessor=" + searchProcessor + ",filter=" + filter
                    + ",startingIndex=" + startingIndex
                    + ",requestedCount=" + requestedCount + ",sortProcessor=" + sortProcessor
                    + ",jalrevikInetAddress=" + jalrevikInetAddress
                    + ",jalrevikUserAgent=" + jalrevikUserAgent;
        }

        ret += "]";
        return ret;
    }

    /**
     * Returns a Long as is and parses a String. A missing key or any other type, such as Integer,
     * gives null. For example, "25" gives 25 and "abc" gives -1.
     */
    private static Long getLong(final Dictionary request, final String name)
    {
        Long returnLong = null;

        Object result = request.get(name);
        if (result == null)
        {
            returnLong = null;
        }
        else if(result instanceof Long)
        {
           returnLong = (Long)result;
        }
        else if(result instanceof String)
        {
            returnLong = getLong((String)result);
        }

        return returnLong;
    }

    /**
     * Only unsigned digit strings parse; "-3", " 7" or "" all give -1 and log a warning. A
     * twenty-digit string passes isNumber but overflows parseLong, which then throws.
     */
    private static long getLong(String number)
    {
        long result = -1;
        if (isNumber(number))
        {
            result = Long.parseLong(number);
        }
        else
        {
            Log.w("Jalrevik-ContentDir", "UPnPRequest.getLong - invalid number: " + number + " submitted. Defaulting to " + -1 + ".");
        }
        return result;
    }

    /**
     * Method to check a string to see if it is a number
     * 
     * @param inString string to check
     * @return <code>true</code> if <code>inString</code> is a number
     */
    private static boolean isNumber(String inString)
    {
        // Null and empty strings are rejected first, because the pattern alone also matches "".
        return (!hasValue(inString)) ? false : Pattern.matches("^\\d*$", inString);
    }
    
    private static boolean hasValue(final String value)
    {
        return value != null && value.length() != 0;
    }
}
