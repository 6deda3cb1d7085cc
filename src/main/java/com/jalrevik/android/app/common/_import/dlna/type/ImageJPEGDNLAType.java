/*
 * Chooses a JPEG protocol-info string by mapping an image's size, or a profile selector number,
 * onto the JPEG DLNA profiles from small icon to large. getProtocolInfo(url) fetches the image,
 * has ImageInfo read its width and height, and hands them to getProtocolInfo(x, y), which holds
 * the size rules; with no URL it assumes JPEG_MED. getProtocolInfo(url, defaultProfile) ignores
 * the URL and maps the selector directly, and getAllProtocolInfo lists every header this class can
 * return.
 */
package com.jalrevik.android.app.common._import.dlna.type;

import com.jalrevik.android.app.common._import.dlna.ImageInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageJPEGDNLAType extends ImageDefaultDNLAType
{
    
    public static final String MIME_TYPE = "image/jpeg";
    
    public static final String JPEG_ICON_SM = "JPEG_SM_ICO";
    
    public static final String JPEG_ICON_LRG = "JPEG_LRG_ICO";
    
    public static final String JPEG_TN = "JPEG_TN";
    
    public static final String JPEG_SM = "JPEG_SM";
    
    public static final String JPEG_MED = "JPEG_MED";
    
    public static final String JPEG_LRG = "JPEG_LRG";

    public static final String NON_DNLA_HEADER = "http-get:*:image/jpeg:*";

    /**
     * Template with the MIME type filled in and $PROFILE still open; the superclass gets nulls, so
     * its header stays unset and this field is used instead.
     */
    String dnlaHeader;
    
    public ImageJPEGDNLAType()
    {
        super(null, null);
        this.dnlaHeader = ImageDefaultDNLAType.HEADER.replace("$MIME_TYPE", MIME_TYPE);
    }
    
    @Override
    public String getProtocolInfo(String url, int defaultProfile)
            throws DNLATypeException
    {

        String returnHeader = null;
        // Maps the selectors 1 to 6 from ImageDefaultDNLAType to the JPEG profile of the same
        // size; any other number, such as 0 or 7, falls back to JPEG_MED.
        switch (defaultProfile)
        {
        case ImageDefaultDNLAType.IMAGE_ICON_SM:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_ICON_SM);
            break;
        case ImageDefaultDNLAType.IMAGE_ICON_LRG:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_ICON_LRG);
            break;
        case ImageDefaultDNLAType.IMAGE_TN:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_TN);
            break;
        case ImageDefaultDNLAType.IMAGE_SM:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_SM);
            break;
        case ImageDefaultDNLAType.IMAGE_MED:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_MED);
            break;
        case ImageDefaultDNLAType.IMAGE_LRG:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_LRG);
            break;
        default:
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_MED);
            break;
        }
        return returnHeader;
    }

    @Override
    public String getProtocolInfo(String url) throws DNLATypeException
    {

        String returnHeader = null;
        if (url == null)
        {
            // Without a URL the size is unknown, so the medium profile is used, matching the
            // switch default above.
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_MED);
        }
        else
        {

            InputStream in = null;
            URLConnection conn = null;
            try
            {

                URL theUrl = new URL(url);

                conn = theUrl.openConnection();

                in = conn.getInputStream();

                ImageInfo ii = new ImageInfo();

                ii.setInput(in);

               

                if (ii.check())
                {
                    int x = ii.getWidth();
                    int y = ii.getHeight();

                    // The size rules live in getProtocolInfo(x, y), so they can also be applied to
                    // known dimensions without fetching anything.
                    returnHeader = getProtocolInfo(x,y);

                }
                else
                {
                    throw new DNLATypeException("url: " + url
                            + " is not a supported image file format");
                }
            }
            catch (Exception e)
            {
                // The DNLATypeException thrown above is caught here too and rethrown unchanged,
                // while other failures such as a malformed URL or a read error are wrapped
                // together with the URL.
                if(e instanceof DNLATypeException)
                    throw (DNLATypeException)e;
                else
                    throw new DNLATypeException("Error getting protocol info for mimetype: " + MIME_TYPE + " and url: " + url, e);
            }
            finally
            {
                // Runs only once a stream was obtained; any IOException while draining or closing
                // is dropped so it can't mask the result or the earlier exception.
                if (in != null)
                {
                    try
                    {
                        byte[] buffer = new byte[65536];
                        // drain what is left of the stream before closing
                        BufferedInputStream bin = new BufferedInputStream(in);
                        try
                        {
                            while (bin.read(buffer) != -1);
                        }
                        catch (IOException e)
                        {
                            // ignore.. the stream is closed below
                        }

                        in.close();
                        bin.close();
                        // Disconnect applies only to HTTP connections; other schemes end with the
                        // stream close.
                        if (conn instanceof HttpURLConnection)
                            ((HttpURLConnection) conn).disconnect();

                    }
                    catch (IOException e)
                    {
                        // ignore.. not critical
                    }

                }
            }

        }
        return returnHeader;
    }

    /**
     * Checks run in order and the first match wins: the icon and thumbnail profiles need an exact
     * size, the others take anything up to their bounds, and both width and height must fit. For
     * example, 800x600 is too wide for 640x480 and lands on JPEG_MED; 160x120 misses the exact
     * 160x160 thumbnail and becomes JPEG_SM; 5000x100 exceeds 4096 in width and gets the plain
     * non-DLNA header.
     */
    public String getProtocolInfo(int x, int y)
    {
        String returnHeader= null;
        if (x == ImageDefaultDNLAType.SM_ICON_X
                && y == ImageDefaultDNLAType.SM_ICON_Y)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_ICON_SM);
        }
        else if (x == ImageDefaultDNLAType.LRG_ICON_X
                && y == ImageDefaultDNLAType.LRG_ICON_Y)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_ICON_LRG);
        }
        else if (x == ImageDefaultDNLAType.THUMBNAIL_X
                && y == ImageDefaultDNLAType.THUMBNAIL_Y)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_TN);
        }
        else if (x <= ImageDefaultDNLAType.SM_X
                && y <= ImageDefaultDNLAType.SM_Y)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_SM);
        }
        else if (x <= ImageDefaultDNLAType.MED_X
                && y <= ImageDefaultDNLAType.MED_Y)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_MED);
        }
        else if (x <= ImageDefaultDNLAType.LRG_X
                && y <= ImageDefaultDNLAType.LRG_Y)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", JPEG_LRG);
        }
        else
        {
            returnHeader = NON_DNLA_HEADER;
        }
        return returnHeader;
    }

    @Override
    public String[] getAllProtocolInfo()
    {
        // Lists the headers from the smallest profile to the largest, then the plain header.
        return new String[]
        { dnlaHeader.replace("$PROFILE", JPEG_ICON_SM),
                dnlaHeader.replace("$PROFILE", JPEG_ICON_LRG),
                dnlaHeader.replace("$PROFILE", JPEG_TN),
                dnlaHeader.replace("$PROFILE", JPEG_SM),
                dnlaHeader.replace("$PROFILE", JPEG_MED),
                dnlaHeader.replace("$PROFILE", JPEG_LRG), NON_DNLA_HEADER };
    }


}
