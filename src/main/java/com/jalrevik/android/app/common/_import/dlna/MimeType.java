/*
 * Maps mimetype strings to the DNLAType that builds their DLNA protocol info. Each constant pairs
 * one mimetype with one DNLAType instance created when the enum loads, so every lookup of a known
 * mimetype returns that same shared instance. getDNLATypeByValue scans the constants in
 * declaration order using an exact, case-sensitive comparison. When nothing matches, it logs a
 * warning and returns a fresh NoDNLAType. Several constants are aliases whose DNLAType is built
 * with a different, canonical mimetype string.
 */
package com.jalrevik.android.app.common._import.dlna;

import com.jalrevik.android.app.common._import.dlna.type.ImageGIFDNLAType;
import com.jalrevik.android.app.common._import.dlna.type.ImageJPEGDNLAType;
import com.jalrevik.android.app.common._import.dlna.type.ImagePNGDNLAType;
import com.jalrevik.android.app.common._import.dlna.type.NoDNLAType;
import com.jalrevik.android.app.common._import.dlna.type.StreamingDefaultDNLAType;
import com.jalrevik.android.app.common.util.log.Log;

public enum MimeType {
	//DNLA IMAGE
	JPEG("image/jpeg", new ImageJPEGDNLAType()),
	PNG("image/png", new ImagePNGDNLAType()),
	GIF("image/gif", new ImageGIFDNLAType()),
	JP2("image/jp2", new NoDNLAType("image/jp2")),
	TIFF("image/tiff", new NoDNLAType("image/tiff")),
	BMP("image/bmp", new NoDNLAType("image/bmp")),
	
	//DNLA AUDIO 
	DOLBY_AUDIO("audio/vnd.dolby.mlp", new StreamingDefaultDNLAType("audio/vnd.dolby.mlp", "MLP")),
	DOLBY_RAW_AUDIO("audio/vnd.dolby.dd-raw", new StreamingDefaultDNLAType("audio/vnd.dolby.dd-raw", "AC3")),
	GPP_AUDIO("audio/3gpp", new StreamingDefaultDNLAType("audio/3gpp", "AAC_ISO_320")),
	SONY_AUDIO("audio/x-sony-oma", new StreamingDefaultDNLAType("audio/x-sony-oma", "ATRAC3plus")),
	/**
	 * The lookup key is the bare "audio/L16", while its DNLAType is built with a rate and channel
	 * count appended. A requested type that itself carries those parameters does not match this
	 * constant.
	 */
	L16_AUDIO("audio/L16", new StreamingDefaultDNLAType("audio/L16;rate=44100;channels=2", "LPCM")),
	MP3_AUDIO("audio/mpeg", new StreamingDefaultDNLAType("audio/mpeg", "MP3")),
	DLNA_ADTS_AUDIO("audio/vnd.dlna.adts", new StreamingDefaultDNLAType("audio/vnd.dlna.adts", "AAC_ADTS")),
	MP4_AUDIO("audio/mp4", new StreamingDefaultDNLAType("audio/mp4", "AAC_ISO")),
	WMA_AUDIO("audio/x-ms-wma", new StreamingDefaultDNLAType("audio/x-ms-wma", "WMABASE")),
	X_DTS_AUDIO("audio/x-dts", new StreamingDefaultDNLAType("audio/x-dts", "DTS")), 
	X_DTS_HD_HRA_AUDIO("audio/x-dts-hd-hra", new StreamingDefaultDNLAType("audio/x-dts-hd-hra", "DTSHD_HRA")),
	X_DTS_HD_MA_AUDIO("audio/x-dts-hd-ma", new StreamingDefaultDNLAType("audio/x-dts-hd-ma", "DTSHD_MA")),  
	X_DTS_HD_LBR_AUDIO("audio/x-dts-hd-lbr", new StreamingDefaultDNLAType("audio/x-dts-hd-lbr", "DTSHD_LBR")), 
	EAC3_AUDIO("audio/eac3", new StreamingDefaultDNLAType("audio/eac3", "EAC3")), 
	PCM("audio/basic", new NoDNLAType("audio/basic")),
	WAV("audio/wav", new NoDNLAType("audio/wav")),
	X_WAV("audio/x-wav", new NoDNLAType("audio/x-wav")),
	
	//DNLA VIDEO
	MPEG_VIDEO("video/mpeg", new NoDNLAType("video/mpeg")),
	MP4_VIDEO("video/mp4", new NoDNLAType("video/mp4")),


	//WINDOWS
	WMV_VIDEO("video/x-ms-wmv", new StreamingDefaultDNLAType("video/x-ms-wmv", "WMVMED_BASE")),
	WMA_VIDEO("video/x-ms-asf", new StreamingDefaultDNLAType("video/x-ms-asf", "VC1_ASF_AP_L1_WMA")),

	//MPEG TYPES
	MPEG2_VIDEO("video/mpeg2", new NoDNLAType("video/mpeg2")),

	//COMMON TYPES
	AVI_VIDEO("video/avi", new NoDNLAType("video/avi")),
	DIVX_VIDEO("video/divx", new NoDNLAType("video/divx")),
	XVID_VIDEO("video/x-xvid", new NoDNLAType("video/x-xvid")),

	/**
	 * These three aliases build their DNLAType with "audio/mpeg" and "MP3", the same arguments as
	 * MP3_AUDIO, but each holds its own instance.
	 */
	MP3a_AUDIO("audio/mpeg3", new StreamingDefaultDNLAType("audio/mpeg", "MP3")),
	MP3b_AUDIO("audio/mp3", new StreamingDefaultDNLAType("audio/mpeg", "MP3")),
	MP3c_AUDIO("audio/mpg", new StreamingDefaultDNLAType("audio/mpeg", "MP3")),

	/**
	 * This alias is built with the same arguments as MP4_AUDIO.
	 */
	MP4a_AUDIO("audio/mpeg4", new StreamingDefaultDNLAType("audio/mp4", "AAC_ISO")),

	OGG("audio/ogg", new NoDNLAType("audio/ogg")), 
	MIDI("audio/midi", new NoDNLAType("audio/midi")),
	ACC("audio/acc", new NoDNLAType("audio/acc")),
	FLAC("audio/flac", new NoDNLAType("audio/flac")),
	XMATROSKA_AUDIO("audio/x-matroska", new NoDNLAType("audio/x-matroska")),
	
	/**
	 * Alternative JPEG mimetypes get their own ImageJPEGDNLAType instance, separate from the one
	 * held by JPEG.
	 */
	JPEGa("image/jpg", new ImageJPEGDNLAType()),
	JPEGb("image/jpe", new ImageJPEGDNLAType()),
	WEBP("image/webp", new NoDNLAType("image/webp")),
	
	GPP_VIDEO("video/3gpp", new NoDNLAType("video/3gpp")),
	MP2T("video/mp2t", new NoDNLAType("video/mp2t")),
	WEBM("video/webm", new NoDNLAType("video/webm")), 
	XMATROSKA_VIDEO("video/x-matroska", new NoDNLAType("video/x-matroska")),
	/**
	 * The key is "video/x-msvideo", but its NoDNLAType is built with "video/avi", as for
	 * AVI_VIDEO.
	 */
	MS_VIDEO("video/x-msvideo", new NoDNLAType("video/avi"))
	;

	private String mimetype;
	private DNLAType dlnaType;


	private MimeType(String type, DNLAType dlnaType) {
		this.mimetype = type;
		this.dlnaType = dlnaType;
	}

	/**
	 * Returns false for null; otherwise it requires exact equality, so "image/JPEG" or
	 * "image/jpeg; charset=x" finds no constant.
	 */
	private boolean matches(String type) {
		boolean isMatch = false;
		if (type != null){
			isMatch = mimetype.equals(type);
		}
		return isMatch;
	}

	/**
	 * Throws IllegalArgumentException for null before scanning. The loop stops at the first
	 * constant whose string equals type; for example, "audio/mp3" yields the DNLAType of
	 * MP3b_AUDIO.
	 */
	public static DNLAType getDNLATypeByValue(String type){
		if (type == null){
			throw new IllegalArgumentException("Error no mime type specified");
		}
		DNLAType returnType = null;
		for (MimeType mType : values()) {
			if (mType.matches(type)) {
				returnType = mType.getDNLAType();
				break;
			}
		}

		// If no type found use the no type class.
		if (returnType == null){
            Log.w("Jalrevik-Common", "MimeType.getDNLATypeByValue - no dlna type matching: " + type);
			// The fallback is created on each call and is not cached, so every repeated unknown
			// lookup logs and allocates again.
			returnType = new NoDNLAType(type);
		}

		return returnType;
	}
	public DNLAType getDNLAType(){
		return this.dlnaType;
	}
	public String getType() {
		return this.mimetype;
	}

	@Override
	public String toString() {
		// Produces, for example, "type {image/jpeg}".
		StringBuffer sb = 
				new StringBuffer("type {")
				.append(this.mimetype)
				.append('}');
		return sb.toString();
	}
}
