/*
 * Returns one fixed protocol-info string for a streamed media type, built once from a MIME type
 * and a profile and given back for every URI and profile number.
 */
package com.jalrevik.android.app.common._import.dlna.type;

import com.jalrevik.android.app.common._import.dlna.DNLAType;
import com.jalrevik.android.app.common._import.dlna.HeaderUtil;

public class StreamingDefaultDNLAType implements DNLAType
{
    
    /**
     * Same layout as the image template but ending with HeaderUtil's streaming flag instead of the
     * image flag.
     */
    final static String HEADER = "http-get:*:$MIME_TYPE:DLNA.ORG_PN=$PROFILE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS="
        + HeaderUtil.DNLA_STREAMING_FLAG ;
    
    private String dnlaHeader;

    public StreamingDefaultDNLAType( String mimeType, String profile )
    {
        // If either argument is null the header stays null, so the getters return null or an array
        // holding null.
        if( mimeType != null && profile != null )
        {
            dnlaHeader = HEADER.replace("$MIME_TYPE", mimeType);
            dnlaHeader = dnlaHeader.replace("$PROFILE", profile);
        }
    }

    @Override
    public String getProtocolInfo(String uri) throws DNLATypeException
    {
        return dnlaHeader;
    }

    @Override
    public String getProtocolInfo(String uri, int type) throws DNLATypeException
    {
        return dnlaHeader;
    }

    @Override
    public String[] getAllProtocolInfo()
    {
        return new String[] { dnlaHeader };
    }

}
