/*
 * Builds the hexadecimal flag field used in DLNA protocol info and hands the per-mimetype protocol
 * info lookup to MimeType. The bit flags are ORed into two preset flag strings through
 * getHexString, which uses padString to produce a fixed 32-character value. getProtocolInfo checks
 * its arguments, resolves a DNLAType through MimeType.getDNLATypeByValue and asks that type for
 * the url's string. isImage, isAudio and isVideo classify a mimetype by its top-level prefix.
 */
package com.jalrevik.android.app.common._import.dlna;

import com.jalrevik.android.app.common._import.dlna.type.DNLATypeException;

import java.util.Arrays;

public class HeaderUtil {

    // Bit flags of the DLNA.ORG_FLAGS field
    static final int DLNA_ORG_FLAG_SENDER_PACED                = 0x80000000;
    static final int DLNA_ORG_FLAG_TIME_BASED_SEEK             = 0x40000000;
    static final int DLNA_ORG_FLAG_BYTE_BASED_SEEK             = 0x20000000;
    static final int DLNA_ORG_FLAG_PLAY_CONTAINER              = 0x10000000;
    static final int DLNA_ORG_FLAG_S0_INCREASE                 = 0x08000000;
    static final int DLNA_ORG_FLAG_SN_INCREASE                 = 0x04000000;
    static final int DLNA_ORG_FLAG_RTSP_PAUSE                  = 0x02000000;
    static final int DLNA_ORG_FLAG_STREAMING_TRANSFER_MODE     = 0x01000000; // constant bit rate
    static final int DLNA_ORG_FLAG_INTERACTIVE_TRANSFERT_MODE  = 0x00800000;
    static final int DLNA_ORG_FLAG_BACKGROUND_TRANSFERT_MODE   = 0x00400000;
    static final int DLNA_ORG_FLAG_CONNECTION_STALL            = 0x00200000;
    static final int DLNA_ORG_FLAG_DLNA_V15                    = 0x00100000;
    static final int DLNA_ORG_FLAG_LINK_PROTECTED_CONTENT_FLAG = 0x00010000;
    static final int DLNA_ORG_FLAG_CLEAR_TEXT_BYTES_FLAG       = 0x00004000;
    static final int DLNA_ORG_FLAG_CLEAR_TEXT_BYTE_SEEK_FLAG   = 0x00008000;

    // Values for the ByteFlag field
    public static final String DNLA_IMAGE_FLAG = HeaderUtil.getHexString(DLNA_ORG_FLAG_INTERACTIVE_TRANSFERT_MODE |
            DLNA_ORG_FLAG_BACKGROUND_TRANSFERT_MODE |
            DLNA_ORG_FLAG_CONNECTION_STALL |
            DLNA_ORG_FLAG_DLNA_V15);
    /**
     * ORing these flags gives 0x01700000, rendered as "01700000" followed by 24 zeros.
     */
    public static final String DNLA_STREAMING_FLAG = HeaderUtil.getHexString(DLNA_ORG_FLAG_BACKGROUND_TRANSFERT_MODE |
            DLNA_ORG_FLAG_STREAMING_TRANSFER_MODE |
            DLNA_ORG_FLAG_CONNECTION_STALL |
            DLNA_ORG_FLAG_DLNA_V15);

    // converts an integer into an 8 digit hex string, padded with zeros to 32 characters
    public static String getHexString(int intToConvert) {
        // toHexString gives lowercase digits without leading zeros, so 0x01700000 becomes
        // "1700000" and needs the left padding below; a negative value already has 8 digits.
        String returnStr = Integer.toHexString(intToConvert);
        returnStr = HeaderUtil.padString(returnStr, 8, true, '0');
        // This second pass appends zeros on the right, so the 8 significant digits stay at the
        // front of the 32-character result.
        return HeaderUtil.padString(returnStr, 32, false, '0');
    }

    // method for padding the end or beginning of a string to a desired length
    public static String padString(String stringToPad, int desiredLen, boolean padLeft, char padChar) {
        StringBuffer workBuffer = new StringBuffer(stringToPad);
        // A zero or negative length, or a string already at least desiredLen long, leaves the
        // string unchanged; it is never truncated.
        if (desiredLen > 0) {
            if (desiredLen > stringToPad.length()) {
                int padSize = desiredLen - stringToPad.length();
                char[] padArray = new char[padSize];
                Arrays.fill(padArray, padChar);
                if (padLeft) {
                    workBuffer.insert(0, padArray);
                } else {
                    workBuffer.append(padArray);
                }
            }
        }
        return workBuffer.toString();
    }

    // Looks up the DLNA type for the mimetype and returns its protocol info for the url.
    static public String getProtocolInfo(String mimetype, String urlString) throws DNLATypeException {
        if (mimetype == null || mimetype.length() < "image/p".length() || urlString == null || urlString.length() < "http://a".length()) {
            throw new IllegalArgumentException("Invalid mimetype or url submitted. Mimetype: " + mimetype + ", url: " + urlString);
        }

        // Unknown mimetypes do not give null here, because the lookup falls back to a NoDNLAType
        // for them.
        DNLAType type = MimeType.getDNLATypeByValue(mimetype);
        return type.getProtocolInfo(urlString);
     }

    /**
     * This is a case-sensitive prefix test, and a null mimetype throws a NullPointerException.
     */
    public static boolean isImage(String mimeType) {
        return mimeType.startsWith("image/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType.startsWith("video/");
    }


    public static void main(String[] args) throws Exception {
        // test
        String videoFlag = "01700000";
        // These two hex strings equal the streaming and image flag values above, so the printed
        // padded forms can be compared with DNLA_STREAMING_FLAG and DNLA_IMAGE_FLAG.
        int videoFlagInt = Integer.valueOf(videoFlag, 16);
        System.out.println("video: " + videoFlagInt);
        System.out.println("video: " + HeaderUtil.getHexString(videoFlagInt));

        String imageFlag = "00f00000";
        int iamgeFlagInt = Integer.valueOf(imageFlag, 16);
        System.out.println("image: " + iamgeFlagInt);
        System.out.println("image: " + HeaderUtil.getHexString(iamgeFlagInt));

        // Test read a good file
        String jpegTest = "file:///Users/sampleuser/local_projects/test_content/800px-Lake_mapourika_NZ.jpeg";
        HeaderUtil.getProtocolInfo("image/jpeg", jpegTest);

        String jp2Test = "file:///Users/sampleuser/local_projects/test_content/Cevennes2.jp2";
        HeaderUtil.getProtocolInfo("image/jp2", jp2Test);
    }
}
