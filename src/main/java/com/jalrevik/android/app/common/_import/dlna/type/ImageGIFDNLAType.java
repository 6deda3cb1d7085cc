/*
 * Picks the protocol-info string for GIF images, which have a single DLNA profile, GIF_LRG, that
 * applies when the image fits within 1600 by 1200 pixels. Given a URL, getProtocolInfo opens it,
 * lets ImageInfo read the width and height from the stream, and compares them with that bound;
 * larger images get a plain header with no DLNA parameters. Without a URL, and through the
 * profile-number overload, the GIF_LRG header is returned without any check.
 */
package com.jalrevik.android.app.common._import.dlna.type;

import com.jalrevik.android.app.common._import.dlna.ImageInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageGIFDNLAType extends ImageDefaultDNLAType
{
    private static final String MIME_TYPE = "image/gif";

    private static final String GIF_LRG = "GIF_LRG";

    private static final int GIF_X = 1600;

    private static final int GIF_Y = 1200;

    private static final String NON_DNLA_HEADER = "http-get:*:image/gif:*";

    /**
     * Template with the MIME type filled in and $PROFILE still open; the superclass is given
     * nulls, so its own header stays unset and the overrides here read this field instead.
     */
    String dnlaHeader;

    public ImageGIFDNLAType()
    {
        super(null, null);
        this.dnlaHeader = ImageDefaultDNLAType.HEADER.replace("$MIME_TYPE",
                MIME_TYPE);
    }

    /**
     * Always returns the GIF_LRG DNLA header, whatever profile is asked for.
     */
    @Override
    public String getProtocolInfo(String url, int defaultProfile)
            throws DNLATypeException
    {
        return dnlaHeader.replace("$PROFILE", GIF_LRG);
    }

    @Override
    public String getProtocolInfo(String url) throws DNLATypeException
    {
        String returnHeader = null;
        // With no URL there is nothing to measure, so the image is assumed to fit the GIF_LRG
        // bound.
        if (url == null)
        {
            returnHeader = dnlaHeader.replace("$PROFILE", GIF_LRG);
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

                    // Both sides must be within bounds: 1600x1200 gives GIF_LRG, while 1601x10
                    // gives the plain header.
                    if (x <= GIF_X && y <= GIF_Y)
                    {
                        returnHeader = dnlaHeader.replace("$PROFILE", GIF_LRG);
                    }
                    else
                    {
                        returnHeader = NON_DNLA_HEADER;
                    }
                }
                else
                {
                    // Thrown when ImageInfo doesn't recognise the stream as an image; the catch
                    // below passes it on unchanged.
                    throw new DNLATypeException("url: " + url
                            + " is not a supported image file format");
                }
            }
            catch (Exception e)
            {
                // Keeps a DNLATypeException as it is and wraps anything else, such as a malformed
                // URL or a read failure, so callers only ever see the one checked type.
                if(e instanceof DNLATypeException)
                    throw (DNLATypeException)e;
                else
                    throw new DNLATypeException("Error getting protocol info for mimetype: " + MIME_TYPE + " and url: " + url, e);
            }
            finally
            {
                // Cleanup runs only once a stream was obtained; its IOExceptions are swallowed so
                // they never replace the result or the exception from the try block.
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
                            // ignore.. not critical
                        }

                        in.close();
                        bin.close();
                        // Only HTTP connections can be disconnected; other URL schemes just have
                        // their stream closed.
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

    @Override
    public String[] getAllProtocolInfo()
    {
        return new String[] { dnlaHeader.replace("$PROFILE", GIF_LRG),
                NON_DNLA_HEADER };
    }

}
