/*
 * Keeps an ordered list of ProtocolInfo entries. It fills the list by splitting a comma-separated
 * string and parsing each part, and it can turn the list back into that string or pick out mime
 * types by protocol.
 */
package com.jalrevik.android.app.common._import.protocol;

import java.util.ArrayList;
import java.util.Iterator;

public final class ProtocolInfoList {

	private ArrayList<ProtocolInfo> protocolInfoList = new ArrayList<ProtocolInfo>();

	public ProtocolInfoList() {
	}

	/**
	 * Any malformed part lets IllegalArgumentException escape the constructor. An empty string
	 * splits to one empty part, which is rejected as well.
	 */
	public ProtocolInfoList(String protocolInfoStr) {
		String[] parts = protocolInfoStr.split(",");
		for (int x = 0; x < parts.length; x++) {
			this.add(parts[x]);
		}
	}

	public void add(String protocolInfoStr) {
		ProtocolInfo protocolInfo = new ProtocolInfo(protocolInfoStr);
		protocolInfoList.add(protocolInfo);
	}

	public boolean add(ProtocolInfo protocolInfo) {
		return protocolInfoList.add(protocolInfo);
	}

	public ProtocolInfo[] getProtocolInfo() {
		return protocolInfoList.toArray(new ProtocolInfo[protocolInfoList
				.size()]);
	}

	/**
	 * A comma goes only between entries, so an empty list gives "" and a single entry gives no
	 * comma at all.
	 */
	public String getProtocolInfoList() {
		StringBuffer buffer = new StringBuffer();
		Iterator<ProtocolInfo> it = protocolInfoList.iterator();
		while (it.hasNext()) {
			ProtocolInfo protocolInfo = it.next();
			buffer.append(protocolInfo.getProtocolInfo());
			if (it.hasNext()) {
				buffer.append(',');
			}
		}
		return buffer.toString();
	}

	public String[] getMimeTypes(String protocolInfo) {
		ArrayList<String> mimeTypes = new ArrayList<String>();
		Iterator<ProtocolInfo> it = protocolInfoList.iterator();
		while (it.hasNext()) {
			ProtocolInfo _protocolInfo = it.next();
			// The match is exact and case-sensitive, and WILDCARD gets no special meaning.
			// Duplicate entries give repeated mime types, and an entry whose protocol is null
			// makes this call throw.
			if (_protocolInfo.getProtocol().equals(protocolInfo)) {
				mimeTypes.add(_protocolInfo.getMimeType());
			}
		}

		return mimeTypes.toArray(new String[mimeTypes.size()]);
	}

	@Override
	public String toString() {
		return "[protocolInfoList=" + protocolInfoList + "]";
	}
}
