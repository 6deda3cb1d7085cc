/*
 * Holds one protocol-info entry as four colon-separated fields (protocol, network, mime type, DLNA
 * info), filled either by parsing a string or through setters, and rebuilds the same colon-joined
 * form on request.
 */
package com.jalrevik.android.app.common._import.protocol;

public final class ProtocolInfo {
	private String protocol;

	private String network;

	private String mimeType;

	private String dlnaInfo;

	public static final String IEC61883 = "iec61883";

	public static final String INTERNAL = "internal";

	public static final String RTSP_RTP_UDP = "rtsp-rtp-udp";

	public static final String HTTP_GET = "http-get";

	public static final String WILDCARD = "*";

	public ProtocolInfo() {
	}

	/**
	 * Needs exactly four parts after splitting on ':'. A mime type or info field that contains ':'
	 * gives more parts, and String.split drops trailing empty parts, so "a:b:c:" yields three
	 * parts and is rejected.
	 */
	public ProtocolInfo(String protocolInfo) throws IllegalArgumentException {
		String[] elements = protocolInfo.split(":");

		if (elements.length != 4) {
			throw new IllegalArgumentException(
					"Format is - protocol:network:mime-type:dlna-info");
		}

		this.protocol = elements[0];
		this.network = elements[1];
		this.mimeType = elements[2];
		this.dlnaInfo = elements[3];
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getDLNAInfo() {
		return dlnaInfo;
	}

	public void setDLNAInfo(String dlnaInfo) {
		this.dlnaInfo = dlnaInfo;
	}

	/**
	 * Fields left unset by the no-argument constructor appear as "null" in the joined string,
	 * giving "null:null:null:null" for a fresh instance.
	 */
	public String getProtocolInfo() {
		return this.protocol + ":" + this.network + ":" + this.mimeType + ":"
				+ this.dlnaInfo;
	}

	@Override
	public String toString() {
		return ("[" + this.getProtocolInfo() + "]");
	}
}
