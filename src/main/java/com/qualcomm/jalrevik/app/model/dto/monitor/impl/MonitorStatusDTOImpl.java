/*
 * Holds a status sample of a monitored peer: current Rdv and relay connection counts, heap
 * figures, thread counts, uptime, a timestamp, a sequence id and an array of Rdv super peer
 * connection strings. There is no explicit constructor, so a new instance starts with zeros and a
 * null array, and every field, the sequence id included, is assigned through its setter. Getters
 * return fields exactly as stored. toString first joins the connection array into one
 * comma-separated string, then renders all values as one labelled line.
 */
package com.qualcomm.jalrevik.app.model.dto.monitor.impl;

import com.qualcomm.jalrevik.app.model.dto.monitor.MonitorStatusDTO;

public class MonitorStatusDTOImpl implements MonitorStatusDTO {


    /**
     * Fixed id that Java serialization compares when reading an instance back; changing it makes
     * instances written with the old id unreadable.
     */
    private static final long serialVersionUID = -1817571819734477040L;
    /**
     * Package-private like the other fields, so code in this package can assign it without the
     * setter; it starts at 0.
     */
    int sequenceId;
    int currentRdvConnections, currentRelayConnections;
    /**
     * Heap values are kept as given. Nothing here checks that used stays within committed or max,
     * or converts units.
     */
    long heapCommitted, heapMax, heapUsed, timestamp, upTime;
    /**
     * Held by reference: the setter stores the caller's array and the getter returns that same
     * array, so later changes to its elements also change what toString prints.
     */
    String[] rdvSuperPeerConnections;

    /**
     * Thread counts are stored as long values and printed as plain numbers.
     */
    long peakThreadCount, threadCount, totalStartedThreadCount;


    /**
     * @see MonitorStatusDTO#getCurrentRdvConnections()
     */
    public int getCurrentRdvConnections() {
        return this.currentRdvConnections;
    }


    /**
     * @see MonitorStatusDTO#getCurrentRelayConnections()
     */
    public int getCurrentRelayConnections() {
        return this.currentRelayConnections;
    }


    /**
     * @see MonitorStatusDTO#getHeapCommitted()
     */
    public long getHeapCommitted() {
        return this.heapCommitted;
    }


    /**
     * @see MonitorStatusDTO#getHeapMax()
     */
    public long getHeapMax() {
        return this.heapMax;
    }


    /**
     * @see MonitorStatusDTO#getHeapUsed()
     */
    public long getHeapUsed() {
        return this.heapUsed;
    }


    /**
     * @see MonitorStatusDTO#getRdvSuperPeerConnections()
     */
    public String[] getRdvSuperPeerConnections() {
        return this.rdvSuperPeerConnections;
    }


    /**
     * @see MonitorStatusDTO#getSequenceId()
     */
    public int getSequenceId() {
        return this.sequenceId;
    }


    /**
     * @see MonitorStatusDTO#getTimestamp()
     */
    public long getTimestamp() {
        return this.timestamp;
    }


    /**
     * @see MonitorStatusDTO#getUpTime()
     */
    public long getUpTime() {
        return this.upTime;
    }


    /**
     * @see MonitorStatusDTO#getPeakThreadCount()
     */
    public long getPeakThreadCount() {
        return this.peakThreadCount;
    }


    /**
     * @see MonitorStatusDTO#getThreadCount()
     */
    public long getThreadCount() {
        return this.threadCount;
    }


    /**
     * @see MonitorStatusDTO#getTotalStartedThreadCount()
     */
    public long getTotalStartedThreadCount() {
        return this.totalStartedThreadCount;
    }


    /**
     * @see MonitorStatusDTO#setCurrentRdvConnections(int)
     */
    public void setCurrentRdvConnections( int currentRdvConnections ) {
        this.currentRdvConnections = currentRdvConnections;
    }


    /**
     * @see MonitorStatusDTO#setCurrentRelayConnections(int)
     */
    public void setCurrentRelayConnections( int currentRelayConnections ) {
        this.currentRelayConnections = currentRelayConnections;
    }


    /**
     * @see MonitorStatusDTO#setHeapCommitted(long)
     */
    public void setHeapCommitted( long heapCommitted ) {
        this.heapCommitted = heapCommitted;
    }


    /**
     * @see MonitorStatusDTO#setHeapMax(long)
     */
    public void setHeapMax( long heapMax ) {
        this.heapMax = heapMax;
    }


    /**
     * @see MonitorStatusDTO#setHeapUsed(long)
     */
    public void setHeapUsed( long heapUsed ) {
        this.heapUsed = heapUsed;
    }


    /**
     * @see MonitorStatusDTO#setRdvSuperPeerConnections(String[])
     */
    public void setRdvSuperPeerConnections( String[] rdvSuperPeerConnections ) {
        this.rdvSuperPeerConnections = rdvSuperPeerConnections;
    }


    /**
     * @see MonitorStatusDTO#setSequenceId(int)
     */
    public void setSequenceId( int sequenceId ) {
        this.sequenceId = sequenceId;
    }


    /**
     * @see MonitorStatusDTO#setTimestamp(long)
     */
    public void setTimestamp( long timestamp ) {
        this.timestamp = timestamp;
    }


    /**
     * @see MonitorStatusDTO#setUpTime(long)
     */
    public void setUpTime( long upTime ) {
        this.upTime = upTime;
    }


    /**
     * @see MonitorStatusDTO#setPeakThreadCount( long )
     */
    public void setPeakThreadCount( long peakThreadCount ) {
        this.peakThreadCount = peakThreadCount;
    }


    /**
     * @see MonitorStatusDTO#setThreadCount( long )
     */
    public void setThreadCount( long threadCount ) {
        this.threadCount = threadCount;
    }


    /**
     * @see MonitorStatusDTO#setTotalStartedThreadCount( long )
     */
    public void setTotalStartedThreadCount( long totalStartedThreadCount ) {
        this.totalStartedThreadCount = totalStartedThreadCount;
    }


    /**
     * @see MonitorStatusDTO#toString()
     */
    public String toString() {

        // Stays null when no array is set, so the output then shows rdvSuperPeerConnections
        // [null]. An empty array instead gives an empty string and prints as [].
        String rdv = null;
        StringBuilder bob = new StringBuilder();
        if( getRdvSuperPeerConnections() != null ) {
            String[] stringArray = getRdvSuperPeerConnections();
            // Adds a comma after every element but the last, e.g. {"a", "b", "c"} becomes a,b,c
            // with no spaces; a null element prints as null.
            for( int i = 0; i < stringArray.length; i++ ) {
                bob.append( stringArray[i] );

                if( i != stringArray.length - 1 ) {
                    bob.append( "," );
                }
            }

            rdv = bob.toString();

        }


        // A second builder is used because bob already holds the joined list. Values appear as
        // name [value] separated by single spaces, with no trailing space after the last.
        StringBuilder buf = new StringBuilder();
        buf.append( "sequenceId [" )
           .append( getSequenceId() ).append( "] " )
           .append( "currentRdvConnections [" ).append( getCurrentRdvConnections() ).append( "] " )
           .append( "currentRelayConnections [" ).append( getCurrentRelayConnections() ).append( "] " )
           .append( "heapCommitted [" ).append( getHeapCommitted() ).append( "] " )
           .append( "heapMax [" ).append( getHeapMax() ).append( "] " )
           .append( "heapUsed [" ).append( getHeapUsed() ).append( "] " )
           .append( "timestamp [" ).append( getTimestamp() ).append( "] " )
           .append( "upTime [" ).append( getUpTime() ).append( "] " )
           .append( "rdvSuperPeerConnections [" ).append( rdv ).append( "] " )
           .append( "peakThreadCount [" ).append( getPeakThreadCount() ).append( "] " )
           .append( "threadCount [" ).append( getThreadCount() ).append( "] " )
           .append( "totalStartedThreadCount [" ).append( getTotalStartedThreadCount() ).append( "]" );

        return buf.toString();
    }

}
