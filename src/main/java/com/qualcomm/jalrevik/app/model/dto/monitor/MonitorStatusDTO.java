/*
 * Declares a serializable snapshot of a peer's runtime status: timestamp, up time, heap used, max
 * and committed, thread counts, current rdv and relay connection counts, and rdv super-peer
 * connections as strings. A sequence id that can be read and set is included too.
 */
package com.qualcomm.jalrevik.app.model.dto.monitor;

import java.io.Serializable;

public interface MonitorStatusDTO extends Serializable {

	public long getTimestamp();

	public long getUpTime();

	public long getHeapUsed();

	public long getHeapMax();

	public long getHeapCommitted();

	public long getThreadCount();

	public long getPeakThreadCount();

	public long getTotalStartedThreadCount();

	public int getCurrentRdvConnections();

	public int getCurrentRelayConnections();

	/**
	 * Returned as a bare String array, so callers share the array held by the implementation.
	 */
	public String[] getRdvSuperPeerConnections();

	public void setTimestamp(long timestamp);

	public void setUpTime(long upTime);

	public void setHeapUsed(long heapUsed);

	public void setHeapMax(long heapMax);

	public void setHeapCommitted(long heapCommitted);

	public void setThreadCount(long threadCount);

	public void setPeakThreadCount(long peakThreadCount);

	public void setTotalStartedThreadCount(long totalStartedThreadCount);

	public void setCurrentRdvConnections(int currentRdvConnections);

	public void setCurrentRelayConnections(int currentRelayConnections);

	public void setRdvSuperPeerConnections(String[] rdvSuperPeerConnections);

	/**
	 * The sequence id is an int with both a getter and a setter, while the other counters are
	 * longs or ints with their own setters.
	 */
	public int getSequenceId();

	public void setSequenceId(int i);
}
