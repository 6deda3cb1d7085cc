/*
 * Builds one fixed protocol-info string for an image from a MIME type and a profile, and returns
 * it from every lookup whatever URL or profile number is passed. It also holds the profile
 * selector numbers and pixel bounds that the GIF, JPEG and PNG subclasses use to pick a profile,
 * and the header template those subclasses fill in themselves.
 */
package com.jalrevik.android.app.common._import.dlna.type;

import com.jalrevik.android.app.common._import.dlna.DNLAType;
import com.jalrevik.android.app.common._import.dlna.HeaderUtil;

public class ImageDefaultDNLAType implements DNLAType
{

    /**
     * Profile selectors 1 to 6, passed as defaultProfile to getProtocolInfo(url, defaultProfile);
     * each subclass maps them to its own profile names.
     */
    public static final int IMAGE_ICON_SM = 1;

    public static final int IMAGE_ICON_LRG = 2;

    public static final int IMAGE_TN = 3;

    public static final int IMAGE_SM = 4;

    public static final int IMAGE_MED = 5;

    public static final int IMAGE_LRG = 6;

    public static final int SM_ICON_X = 48;

    public static final int SM_ICON_Y = 48;

    public static final int LRG_ICON_X = 120;

    public static final int LRG_ICON_Y = 120;

    public static final int THUMBNAIL_X = 160;

    public static final int THUMBNAIL_Y = 160;

    public static final int SM_X = 640;

    public static final int SM_Y = 480;

    public static final int MED_X = 1024;

    public static final int MED_Y = 768;

    public static final int LRG_X = 4096;

    public static final int LRG_Y = 4096;

    
    /**
     * Package-visible template whose $MIME_TYPE and $PROFILE markers are filled by plain text
     * replacement, so a subclass can set the MIME type once and the profile on each call.
     */
    static final String HEADER = "http-get:*:$MIME_TYPE:DLNA.ORG_PN=$PROFILE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS="
            + HeaderUtil.DNLA_IMAGE_FLAG;

    private String dnlaHeader;
    
    public ImageDefaultDNLAType(String mimetype, String profile)
    {
        // If either argument is null the header stays null, so every getter returns null or an
        // array holding null.
        if( mimetype != null && profile != null )
        {
            dnlaHeader = HEADER.replace("$MIME_TYPE", mimetype);
            dnlaHeader = dnlaHeader.replace("$PROFILE", profile);
        }
           
    }
    
    @Override
    public String getProtocolInfo(String url) throws DNLATypeException
    {
        return dnlaHeader;
    }

    @Override
    public String getProtocolInfo(String url, int defaultProfile)
            throws DNLATypeException
    {
        return dnlaHeader;
    }

    @Override
    public String[] getAllProtocolInfo()
    {
        return new String[] { dnlaHeader };
    }

}
