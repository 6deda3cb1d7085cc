/*
 * Declares a serializable record of one peer's start-up data: peer id, class and name; JVM name,
 * vendor and version; start time as a long; and the maximum relay and rdv connection counts. Each
 * of these has a getter and a setter.
 */
package com.qualcomm.jalrevik.app.model.dto.monitor;

import java.io.Serializable;

public interface MonitorStartUpDTO extends Serializable {

	public String getPeerId();

	public String getPeerClass();

	public String getPeerName();

	public String getVmName();

	public String getVmVendor();

	public String getVmVersion();

	public long getStartTime();

	public int getMaxRelayConnections();

	public int getMaxRdvConnections();

	public void setPeerId(String peerId);

	public void setPeerClass(String peerClass);

	public void setPeerName(String peerName);

	public void setVmName(String vmName);

	public void setVmVendor(String vmVendor);

	public void setVmVersion(String vmVersion);

	public void setStartTime(long startTime);

	public void setMaxRelayConnections(int maxRelayConnections);

	public void setMaxRdvConnections(int maxRdvConnections);

	/**
	 * The sequence id can be read but has no setter here, unlike MonitorStatusDTO, which declares
	 * both.
	 */
	public int getSequenceId();
}
