/*
 * Returns one fixed protocol-info string for a MIME type, with a wildcard in place of any DLNA
 * parameters, whatever URI or profile number is passed.
 */
package com.jalrevik.android.app.common._import.dlna.type;

import com.jalrevik.android.app.common._import.dlna.DNLAType;

public class NoDNLAType implements DNLAType
{

    String dnlaFlag;
    
    public NoDNLAType(String mimeType)
    {
        // A null mimeType is concatenated as the text "null".
        dnlaFlag = "http-get:*:" + mimeType + ":*";
    }

    @Override
    public String getProtocolInfo(String uri)
    {
        return dnlaFlag;
    }

    @Override
    public String getProtocolInfo(String uri, int type) throws DNLATypeException
    {
        return dnlaFlag;
    }
    
    @Override
    public String[] getAllProtocolInfo()
    {
        return new String[]{dnlaFlag};
    }

}
