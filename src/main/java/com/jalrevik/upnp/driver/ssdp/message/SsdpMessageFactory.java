/*
 * Turns received SSDP datagrams into typed message objects and turns messages back into datagrams.
 * Parsing splits the text into CRLF lines and collects each "name: value" line into a TreeMap
 * keyed by upper-case name. It picks the message class from the opening text and, for NOTIFY, from
 * the NTS header, then stamps the sender's address, port and raw text onto the message before
 * validating it. Serializing writes the message's first line, its headers in map order and a
 * closing blank line, encoded as UTF-8 and addressed to the message's host and port. Cache-control
 * max-age values are also parsed here.
 */
package com.jalrevik.upnp.driver.ssdp.message;

import com.jalrevik.upnp.driver.common.Logger;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts DatagramPacket to SsdpMessage and vice versa
 */
public abstract class SsdpMessageFactory {

	/**
	 * @return SsdpMessage created and validated from DatagramPacket sent by
	 *         SSDP Client
	 */
	public static SsdpMessage parse(DatagramPacket packet) throws SsdpInvalidMessageException {
		if (packet == null) {
			throw new SsdpInvalidMessageException("DatagramPacket == null");
		}
		// The buffer can be longer than the datagram, so only getLength bytes from the offset are
		// decoded.
		String s = new String(packet.getData(), packet.getOffset(), packet.getLength());
		InetAddress address = packet.getAddress();
		// The message records the sender's IP and port, not the group address.
		String ipAddress = address.getHostAddress();
		int port = packet.getPort();
		Logger.log("parsed DatagramPacket, got this data from the packet: " + s);
		return parse(s, ipAddress, port);
	}

	/**
	 * @return An SsdpMessage that is valid and can be used for processing
	 *         SSDP
	 */
	public static SsdpMessage parse(String data, String ipAddress, int port) throws SsdpInvalidMessageException {
		SsdpMessage message = null;
		if (data == null) {
			throw new SsdpInvalidMessageException("Unable to parse String data (from DatagramPacket), data == null");
		}
		Map<String, String> headers = new TreeMap<String, String>();
        String msearch = "";
		String[] lines = data.split(SsdpMessage.CRLF);
		for (int i = 0; i < lines.length; i++) {
			// A line splits at its first colon, so a value such as a URL keeps its own colons.
			// Keys are upper-cased and values trimmed, and a repeated header keeps its last value;
			// "Cache-Control: max-age=1800" becomes key CACHE-CONTROL with value max-age=1800.
			int idx = lines[i].indexOf(":");
			if (idx != -1) {
				String key = lines[i].substring(0, idx);
				String value = lines[i].substring(idx + 1, lines[i].length());
				headers.put(key.toUpperCase(), value.trim());
			} else {
                // Only a colon-free first line is kept, as the request line handed to
                // SsdpDiscover; the other message types are built from headers alone.
                if (i == 0) {
                    msearch = lines[i];
                }
            }
		}
		// The prefix checks are case-sensitive. A NOTIFY with no NTS, or with an NTS other than
		// ssdp:alive or ssdp:byebye, leaves message null and ends in the exception below.
		if (data.startsWith("NOTIFY")) {
			if (headers.containsKey("NTS")) {
				String nts = headers.get("NTS");
				if (nts.equalsIgnoreCase("ssdp:alive")) {
					message = new SsdpAlive(headers);
				} else {
					if (nts.equalsIgnoreCase("ssdp:byebye")) {
						message = new SsdpByeBye(headers);
					}
				}
			}
		} else {
			if (data.startsWith("HTTP/1.1 200 OK")) {
				message = new SsdpDiscoverResponse(headers);
			} else {
				if (data.startsWith("M-SEARCH")) {
					message = new SsdpDiscover(msearch, headers);
				}
			}
		}
		String logSsdpMessage = data.replace(SsdpMessage.CRLF, "<CRLF>");
		if (message == null) {
			throw new SsdpInvalidMessageException("Unknown SSDP messsage: " + logSsdpMessage);
		} else {
			// Host, port and data are set before validate runs, so validation works on the
			// completed message.
			message.setHost(ipAddress);
			message.setPort(port);
			message.setData(data);
			Logger.log("created SsdpMessage: " + message + " from data: " + logSsdpMessage);
			message.validate();
		}
		return message;
	}

	public static DatagramPacket toDatagramPacket(SsdpMessage message) throws SsdpInvalidMessageException {
		String data = toDatagramPacketDataString(message);
		try {
			byte[] bytes = convertStringToBytes(data);
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
			// getByName may resolve a host name through DNS; a literal IP address is parsed
			// directly.
			InetAddress inetAddress = InetAddress.getByName(message.getHost());
			packet.setAddress(inetAddress);
			packet.setPort(message.getPort());
			return packet;
		} catch (UnsupportedEncodingException e) {
			throw new SsdpInvalidMessageException("Problem converting SsdpMessage: " + message + " message data: "
					+ data, e);
		} catch (UnknownHostException e) {
			throw new SsdpInvalidMessageException("Problem setting InetAddress host: " + message.getHost(), e);
		}
	}

	public static String toDatagramPacketDataString(SsdpMessage message) throws SsdpInvalidMessageException {
		if (message == null) {
			throw new SsdpInvalidMessageException(
					"Unable to convert SsdpMessage to DatagramPacket. SsdpMessage == null");
		}
		// For a first line "NOTIFY * HTTP/1.1" and one header NTS mapped to ssdp:alive, the result
		// is "NOTIFY * HTTP/1.1\r\nNTS: ssdp:alive\r\n\r\n".
		StringBuilder sb = new StringBuilder();
		sb.append(message.getHeader()).append(SsdpMessage.CRLF);
		Iterator<Map.Entry<String, String>> i = message.iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key).append(SsdpMessage.KEY_VALUE_SEPARATOR).append(value).append(SsdpMessage.CRLF);
		}
		// The extra CRLF produces the empty line that ends the header block.
		sb.append(SsdpMessage.CRLF);
		String data = sb.toString();
		Logger.log("converted SsdpMessage: " + message + " to data: " + data);
		return data;
	}

	public static int parseCacheControl(String cacheControl) {
		int value = SsdpMessage.DEFAULT_CACHE_CONTROL;
		if (cacheControl != null) {
			// Lower-casing, then removing "max-age" and every "=", leaves the number:
			// "max-age=1800" gives 1800 and "MAX-AGE = 60" gives 60. Any other text, such as
			// "no-cache" or "max-age=1800, public", fails to parse, and the default is returned.
			String equalsRemoved = cacheControl.toLowerCase().replace("max-age", "")
					.replace("=", "");
			String trimmed = equalsRemoved.trim();
			try {
				value = Integer.parseInt(trimmed);
				Logger.log("SSDP|cache-control max-age parsed as: " + value);
			} catch (NumberFormatException e) {
				Logger.log(
						"SSDP|MESSAGE_RECEIVED_ERROR|problem parsing cacheControl (will use default of "
								+ SsdpMessage.DEFAULT_CACHE_CONTROL + ") to an int: " + cacheControl, e);
			}
		}
		return value;
	}

	public static byte[] convertStringToBytes(String str) throws UnsupportedEncodingException {
		byte[] data;
		// Null becomes an empty array; UTF-8 is a charset every Java platform must support.
		if (str != null) {
			data = str.getBytes("UTF-8");
		} else {
			data = new byte[0];
		}
		return data;
	}
}
