/*
 * Chooses the DLNA protocol-info string for PNG images. The constructor fills the $MIME_TYPE token
 * of the inherited HEADER template once. getProtocolInfo then fills $PROFILE on each call: with no
 * URL it uses the large profile, and otherwise it opens the URL, reads the image dimensions
 * through ImageInfo and maps them to a profile or to a plain non-DLNA header. Whenever a stream
 * was opened, it is drained and closed on every exit path.
 */
package com.jalrevik.upnp.client.dnla.type;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.client.dnla.ImageInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImagePNGDNLAType extends ImageDefaultDNLAType {

    private static final String MIME_TYPE = "image/png";

    private static final String PNG_LRG = "PNG_LRG";
    private static final String PNG_LRG_ICO = "PNG_LRG_ICO";
    private static final String PNG_SM_ICO = "PNG_SM_ICO";
    private static final String PNG_TN = "PNG_TN";

    /**
     * Returned as is, with no profile, when an image is too large for any PNG profile.
     */
    private static final String NON_DNLA_HEADER = "http-get:*:image/png:*";

    /**
     * Header template with the MIME type already substituted; each profile header is made by
     * replacing $PROFILE in it.
     */
    String dnlaHeader;

    public ImagePNGDNLAType() {
        super(null, null);
        this.dnlaHeader = HEADER.replace("$MIME_TYPE", MIME_TYPE);
    }

    @Override
    public String getProtocolInfo(String url) throws DNLATypeException {
        BaseDriver.logDebug("Getting protocol info for: " + MIME_TYPE + " and url: " + url);

        String returnHeader;
        if(url == null) {
            BaseDriver.logInfo("Url was null so defalting profile to " + PNG_LRG);
            returnHeader = this.dnlaHeader.replace("$PROFILE", PNG_LRG);

        } else {
            // detect the size and hence the profile
            InputStream in = null;
            URLConnection conn = null;
            try {
                URL theUrl = new URL(url);

                conn = theUrl.openConnection();
                in = conn.getInputStream();

                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setInput(in);

                // A false check means the data is not a recognised image, so the call fails rather
                // than guessing a profile.
                if(!imageInfo.check()) {
                    BaseDriver.logWarn("url: " + url + " is not a supported image file format");
                    throw new DNLATypeException("url: " + url + " is not a supported image file format");
                }

                int x = imageInfo.getWidth();
                int y = imageInfo.getHeight();

                // Exact icon sizes are tested before the range checks, because 48x48 and 120x120
                // would also pass the thumbnail test. For example, 100x150 gives PNG_TN, 200x3000
                // gives PNG_LRG, and 5000x100 falls through to the non-DLNA header.
                if(x == 48 && y == 48) {
                    returnHeader = this.dnlaHeader.replace("$PROFILE", PNG_SM_ICO);

                } else if(x == 120 && y == 120) {
                    returnHeader = this.dnlaHeader.replace("$PROFILE", PNG_LRG_ICO);

                } else if(x <= 160 && y <= 160) {
                    returnHeader = this.dnlaHeader.replace("$PROFILE", PNG_TN);

                } else if(x <= 4096 && y <= 4096) {
                    returnHeader = this.dnlaHeader.replace("$PROFILE", PNG_LRG);

                }  else {
                    returnHeader = NON_DNLA_HEADER;
                    BaseDriver.logInfo("Invalid dnla size. Width: " + x + ", height: " + y +
                        ". Defaulting to non dnla header: " + returnHeader);

                }


            } catch (Exception e) {
                // Rethrown unchanged so the unsupported-format message is not wrapped; bad URLs
                // and I/O errors become a DNLATypeException with the cause attached.
                if (e instanceof DNLATypeException) {
                    throw (DNLATypeException) e;
                }
                throw new DNLATypeException("Error getting protocol info for mimetype: " + MIME_TYPE +
                    " and url: " + url , e);

            } finally {
                // Runs only when a stream was obtained. A drain failure is logged and closing
                // still goes ahead, and close failures are only logged, so they never replace the
                // result or an exception already in flight.
                if(in != null) {
                    try {
                        byte[] buffer = new byte[65536];
                        BufferedInputStream bin = new BufferedInputStream(in);

                        // drain the rest of the stream before closing
                        try {
                            while(bin.read(buffer) != -1);
                        } catch (IOException e) {
                            BaseDriver.logWarn("Error draining stream", e);
                        }

                        in.close();
                        bin.close();

                        // Only HTTP connections have disconnect; for other URL schemes the stream
                        // is just closed.
                        if(conn instanceof HttpURLConnection) {
                            ((HttpURLConnection)conn).disconnect();
                        }

                    } catch (IOException e) {
                        BaseDriver.logWarn("Error closing stream", e);
                    }
                    
                }
            }

        }

        return returnHeader;
    }

    @Override
    public String[] getAllProtocolInfo() {

        return new String[] {
            this.dnlaHeader.replace("$PROFILE", PNG_LRG),
            this.dnlaHeader.replace("$PROFILE", PNG_SM_ICO),
            this.dnlaHeader.replace("$PROFILE", PNG_LRG_ICO),
            this.dnlaHeader.replace("$PROFILE", PNG_TN),
            this.dnlaHeader.replace("$PROFILE", PNG_LRG),
            NON_DNLA_HEADER
        };

    }
}
