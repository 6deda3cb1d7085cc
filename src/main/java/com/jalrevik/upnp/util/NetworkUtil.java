package com.jalrevik.upnp.util;

import com.jalrevik.upnp.BaseDriver;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;

public class NetworkUtil {
	public static final String COLON = ":";
	public static final String PROTOCOL_DELIMITER = "://"; 
	public static final String DEFAULT_PORT_KEY = "org.osgi.service.http.port";
	public static final String DEFAULT_PORT = "9990";
	public static final String DEFAULT_IF_ADDRESS = "com.jalrevik.upnp.ifaddress";
	public static final String DEFAULT_IF_PORT_KEY = "com.jalrevik.upnp.ifport";
	public static final String DEFAULT_IF_PROTOCOL_KEY = "com.jalrevik.upnp.ifprotocol";
	public static final String DEFAULT_IF_PROTOCOL = "http";
	
	//Interfaces whose names start with these prefixes are skipped
	private static final String JUNIPER_PREFIX = "jnc";
	private static final String PARALLELS_PREFIX = "vnic";
	private static final String OPEN_SSL_PREFIX = "tun";
	
	/**
	 * Returns the first accepted address in enumeration order. Any exception during the walk is
	 * swallowed and leaves null, so the fallback to InetAddress.getLocalHost() runs; that result
	 * is not filtered and may be loopback or IPv6. Returns null if both steps fail.
	 */
	public static InetAddress getLocalInetAddress() {
		InetAddress localhost = null;
		
		try {
			boolean found = false;
			Enumeration<NetworkInterface> enumNics = NetworkInterface.getNetworkInterfaces();
			
			// The found flag ends both loops once the first accepted address is taken.
			while (enumNics.hasMoreElements() && !found) {
				NetworkInterface networkInterface = enumNics.nextElement();
				Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
				while (enumIpAddr.hasMoreElements() && !found) {
					InetAddress address = enumIpAddr.nextElement();
					if (shouldIncludeAddress(networkInterface, address)) {
						found = true;
						localhost = address;
					}
				}
			}
		} catch (Exception e) {}
	
		if (localhost == null) {
			try {
				localhost = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				BaseDriver.logWarn("Failed to get hold off localhost address", e);
			}
		}
		
		return localhost;
	}
	
	public static String getLocalIpAddress() {
		// A set property is returned as is, with no discovery and no check that it is an address.
		String localhost = System.getProperty(DEFAULT_IF_ADDRESS);
		
		if (localhost == null) {
			InetAddress inetAddress = getLocalInetAddress();
			if (inetAddress != null) {
				localhost = inetAddress.getHostAddress();
			}
			
			if (localhost == null) {
				BaseDriver.logWarn("Failed to get hold off localhost address");
				// Last fallback, so this method returns a non-null string whenever the property is
				// unset.
				localhost = "127.0.0.1";
			}
		}
		
		return localhost;
	}
	
	/**
	 * Unlike getLocalInetAddress, errors from the interface walk propagate to the caller. The
	 * array is empty when no address passes the filter.
	 */
	public static InetAddress[] getLocalHostInetAddresses() throws IOException {
		List<InetAddress> inetAddressList = new ArrayList<InetAddress>();
		Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
		
		while (networkInterfaceEnum.hasMoreElements()) {
			NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
			Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
			while (inetAddressEnum.hasMoreElements()) {
				InetAddress inetAddress = inetAddressEnum.nextElement();
				if (shouldIncludeAddress(networkInterface, inetAddress)) {
					inetAddressList.add(inetAddress);
				}
			}
		}
		
		return inetAddressList.toArray(new InetAddress[inetAddressList.size()]);
	}
	
	private static boolean shouldIncludeAddress(NetworkInterface networkInterface, InetAddress inetAddress) {
		boolean shouldInclude = false;
		
		if (inetAddress instanceof Inet4Address &&
				!inetAddress.isLoopbackAddress() &&
				!inetAddress.isLinkLocalAddress() &&
				!inetAddress.isMulticastAddress() &&
				!networkInterface.getName().startsWith(PARALLELS_PREFIX) &&
				!networkInterface.getName().startsWith(OPEN_SSL_PREFIX) &&
				!networkInterface.getName().startsWith(JUNIPER_PREFIX)) {
			shouldInclude = true;
		}
		
		return shouldInclude;
	}
	
	public static String getLocalHttpAddressAndPort() {
		String localInetAddress = getLocalIpAddress();
		
		if (localInetAddress != null) {
			localInetAddress = "http://" + localInetAddress + ":" + getLocalPort();
		}
		
		return localInetAddress;
	}
	
	public static String getConfiguredAddressAndPort() {
		return getIfProtocol(null) + PROTOCOL_DELIMITER + getLocalIpAddress() + ":" + getIfPort(null);
	}
	
	/**
	 * A context property wins over the system property. defaultAddress is used only when both are
	 * absent, and no discovery is done here.
	 */
	public static String getIfAddress(BundleContext context, String defaultAddress) {
		String ifaddress = null;
		
		if (context != null) {
			ifaddress = context.getProperty(NetworkUtil.DEFAULT_IF_ADDRESS);
		}
		
		if (ifaddress == null) {
			ifaddress = System.getProperty(NetworkUtil.DEFAULT_IF_ADDRESS, defaultAddress);
		}
		
		return ifaddress;
	}
	
	/**
	 * The interface port defaults to the HTTP port, so with no properties set it yields "9990".
	 */
	public static String getIfPort(BundleContext context) {
		return getIfPort(context, getLocalPort());
	}
	
	public static String getIfPort(BundleContext context, String defaultPort) {
		String ifport = null;
		
		if (context != null) {
			ifport = context.getProperty(NetworkUtil.DEFAULT_IF_PORT_KEY);
		}
		
		if (ifport == null) {
			ifport = System.getProperty(NetworkUtil.DEFAULT_IF_PORT_KEY, defaultPort);
		}
		
		return ifport;
	}
	
	public static String getIfProtocol(BundleContext context) {
		return getIfProtocol(context, DEFAULT_IF_PROTOCOL);
	}
	
	public static String getIfProtocol(BundleContext context, String defaultProtocol) {
		String ifprotocol = null;
		
		if (context != null) {
			ifprotocol = context.getProperty(NetworkUtil.DEFAULT_IF_PROTOCOL_KEY);
		}
		
		if (ifprotocol == null) {
			ifprotocol = System.getProperty(NetworkUtil.DEFAULT_IF_PROTOCOL_KEY, defaultProtocol);
		}
		
		return ifprotocol;
	}
	
	public static String getLocalPort() {
		return System.getProperty(NetworkUtil.DEFAULT_PORT_KEY, NetworkUtil.DEFAULT_PORT);
	}

	/**
	 * Prints the chosen address and then every accepted address, for checking the filter on a
	 * given machine.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("local ip address: " + getLocalIpAddress());
		System.out.println("localhost inet addresses:");
		for (InetAddress address : getLocalHostInetAddresses()) {
			System.out.println(address.getHostAddress());
		}
	}
}
