/*
 * Chooses a PNG protocol-info string from the image size or a profile selector, using four DLNA
 * profiles: small icon, large icon, thumbnail and large. getProtocolInfo(url) fetches the image,
 * lets ImageInfo read its dimensions and matches them against the bounds in ImageDefaultDNLAType;
 * without a URL it returns PNG_LRG. getProtocolInfo(url, defaultProfile) maps the selector number
 * without looking at the URL. Images beyond 4096 pixels on either side get a plain header with no
 * DLNA parameters.
 */
package com.jalrevik.android.app.common._import.dlna.type;

import com.jalrevik.android.app.common._import.dlna.ImageInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImagePNGDNLAType extends ImageDefaultDNLAType
{

    private static final String MIME_TYPE = "image/png";

    private static final String NON_DNLA_HEADER = "http-get:*:image/png:*";

    private static final String PNG_SM_ICO = "PNG_SM_ICO";

    private static final String PNG_LRG_ICO = "PNG_LRG_ICO";

    private static final String PNG_TN = "PNG_TN";

    private static final String PNG_LRG = "PNG_LRG";

    /**
     * Template with the MIME type filled in and $PROFILE left for each call; the superclass is
     * given nulls, so this field is the one the overrides use.
     */
    String dnlaHeader;

    public ImagePNGDNLAType()
    {
        super(null, null);
        this.dnlaHeader = ImageDefaultDNLAType.HEADER.replace("$MIME_TYPE",
                MIME_TYPE);
    }

    @Override
    public String getProtocolInfo(String url, int defaultProfile)
            throws DNLATypeException
    {
        String returnHeader = null;
        // Only the icon and thumbnail selectors have PNG profiles of their own; IMAGE_SM,
        // IMAGE_MED, IMAGE_LRG and unknown numbers all map to PNG_LRG.
        switch (defaultProfile)
        {
        case ImageDefaultDNLAType.IMAGE_ICON_SM:
            returnHeader = dnlaHeader.replace("$PROFILE", PNG_SM_ICO);
            break;
        case ImageDefaultDNLAType.IMAGE_ICON_LRG:
            returnHeader = dnlaHeader.replace("$PROFILE", PNG_LRG_ICO);
            break;
        case ImageDefaultDNLAType.IMAGE_TN:
            returnHeader = dnlaHeader.replace("$PROFILE", PNG_TN);
            break;
        default:
            returnHeader = dnlaHeader.replace("$PROFILE", PNG_LRG);
            break;
        }
        return returnHeader;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.jalrevik.android.app.common._import.dlna.DNLAType#getProtocolInfo(java
     * .lang.String)
     */
    @Override
    public String getProtocolInfo(String url) throws DNLATypeException
    {
        String returnHeader = null;
        if (url == null)
        {
            // Without a URL the size is unknown, so the large profile is used, the same as the
            // switch default above.
            returnHeader = dnlaHeader.replace("$PROFILE", PNG_LRG);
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
                    // Checked in order and the first match wins: icons need exactly 48x48 or
                    // 120x120, then anything up to 160x160 is a thumbnail and anything up to
                    // 4096x4096 is PNG_LRG. For example, 100x100 gives PNG_TN, 120x120 gives
                    // PNG_LRG_ICO, 48x60 misses the icon and becomes PNG_TN, and 800x600 gives
                    // PNG_LRG.
                    if (x == ImageDefaultDNLAType.SM_ICON_X
                            && y == ImageDefaultDNLAType.SM_ICON_Y)
                    {
                        returnHeader = dnlaHeader.replace("$PROFILE",
                                PNG_SM_ICO);
                    }
                    else if (x == ImageDefaultDNLAType.LRG_ICON_X
                            && y == ImageDefaultDNLAType.LRG_ICON_Y)
                    {
                        returnHeader = dnlaHeader.replace("$PROFILE",
                                PNG_LRG_ICO);
                    }
                    else if (x <= ImageDefaultDNLAType.THUMBNAIL_X
                            && y <= ImageDefaultDNLAType.THUMBNAIL_Y)
                    {
                        returnHeader = dnlaHeader.replace("$PROFILE", PNG_TN);
                    }
                    else if (x <= ImageDefaultDNLAType.LRG_X
                            && y <= ImageDefaultDNLAType.LRG_Y)
                    {
                        returnHeader = dnlaHeader.replace("$PROFILE", PNG_LRG);
                    }
                    else
                    {
                        returnHeader = NON_DNLA_HEADER;
                    }

                }
                else
                {
                    // Thrown when ImageInfo doesn't recognise the data; the catch below rethrows
                    // it unchanged.
                    throw new DNLATypeException("url: " + url
                            + " is not a supported image file format");
                }
            }
            catch (Exception e)
            {
                // Other failures, such as a malformed URL or a failed connection, are wrapped with
                // the MIME type and URL so callers see a single checked type.
                if (e instanceof DNLATypeException)
                    throw (DNLATypeException) e;
                else
                    throw new DNLATypeException(
                            "Error getting protocol info for mimetype: "
                                    + MIME_TYPE + " and url: " + url, e);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        byte[] buffer = new byte[65536];
                        // drain what is left of the stream before closing
                        BufferedInputStream bin = new BufferedInputStream(in);
                        // The nested finally blocks make closing and disconnecting happen even if
                        // draining the stream throws; that IOException is then dropped by the
                        // outer catch.
                        try
                        {
                            while (bin.read(buffer) != -1)
                                ;
                        }
                        finally
                        {
                            try
                            {
                                in.close();
                                bin.close();
                            }
                            finally
                            {
                                // Disconnect applies only to HTTP and runs even if closing the
                                // streams fails.
                                if (conn instanceof HttpURLConnection)
                                    ((HttpURLConnection) conn).disconnect();
                            }
                        }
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

    /*
     * (non-Javadoc)
     * @see
     * com.jalrevik.android.app.common._import.dlna.DNLAType#getAllProtocolInfo()
     */
    @Override
    public String[] getAllProtocolInfo()
    {
        return new String[]
        { dnlaHeader.replace("$PROFILE", PNG_LRG),
                dnlaHeader.replace("$PROFILE", PNG_SM_ICO),
                dnlaHeader.replace("$PROFILE", PNG_LRG_ICO),
                dnlaHeader.replace("$PROFILE", PNG_TN),
                dnlaHeader.replace("$PROFILE", PNG_LRG), NON_DNLA_HEADER };
    }

}
