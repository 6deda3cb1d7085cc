/*
 * Builds the DLNA fields that describe a media resource from its MIME type: a transfer mode and a
 * full protocolInfo string. A fixed table maps six exact MIME types to DLNA parameter strings, and
 * any type not in the table gets the wildcard "*" as its fourth field.
 */
package com.jalrevik.android.app.util;

import java.util.HashMap;
import java.util.Map;

public class DLNAUtils {

	private DLNAUtils() {
		
	}
	
	private static final String DLNA_TRANSFER_MODE_INTERACTIVE = "Interactive";

	private static final String DLNA_TRANSFER_MODE_STREAMING = "Streaming";

	/**
	 * Keys are matched exactly and case-sensitively, so a type such as "audio/MPEG" or one with
	 * parameters attached is not found. The table is filled once in the static block below and is
	 * only read afterwards.
	 */
	private static Map<String, String> dlnaInfoStringMap = new HashMap<String, String>();
	static {
		dlnaInfoStringMap.put("audio/3gpp", "DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
		dlnaInfoStringMap.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
		dlnaInfoStringMap.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
		dlnaInfoStringMap.put("video/3gpp", "DLNA.ORG_PN=MPEG4_P2_3GPP_SP_L0B_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
		dlnaInfoStringMap.put("video/mp4", "DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
		dlnaInfoStringMap.put("image/jpeg", "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000");
	}

	public static String getDLNATransferMode(final String mimeType) {
		// This is a prefix test, not a table lookup: "audio/mpeg" and "video/mp4" give Streaming,
		// "image/jpeg" gives Interactive. A null mimeType throws NullPointerException.
		final String transferMode = mimeType.startsWith("audio") || mimeType.startsWith("video") ? DLNA_TRANSFER_MODE_STREAMING : DLNA_TRANSFER_MODE_INTERACTIVE;
		return transferMode;
	}

	public static String getProtocolInfoString(final String mimeType) {
		// get profile
		String dlnaInfoString = getDLNAInfoString(mimeType);
		// Unknown types still produce a complete string, for example "text/plain" gives
		// "http-get:*:text/plain:*".
		if (dlnaInfoString == null) {
			dlnaInfoString = "*";
		}

		// create protocol strings
		return "http-get:*:" + mimeType + ":" + dlnaInfoString;
	}

	public static String getDLNAInfoString(final String mimeType) {
		return dlnaInfoStringMap.get(mimeType);
	}
}
