/*
 * Holds the values describing a monitored peer at start-up: identity strings, VM details, a start
 * time, two connection limits and a sequence id fixed at construction. Nothing is validated or
 * derived, since each setter stores its argument as given and each getter returns the stored
 * field, so unset strings read as null and unset numbers as 0. toString reads every value back
 * through the getters and joins them into one labelled line.
 */
package com.qualcomm.jalrevik.app.model.dto.monitor.impl;

import com.qualcomm.jalrevik.app.model.dto.monitor.MonitorStartUpDTO;

public class MonitorStartUpDTOImpl implements MonitorStartUpDTO {


    /**
     * Fixed id that Java serialization compares when reading an instance back; changing it makes
     * instances written with the old id unreadable.
     */
    private static final long serialVersionUID = -3678370154917181535L;
    /**
     * Package-private like the other fields, so code in this package can assign it directly; this
     * class has no setter for it, so elsewhere it is fixed by the constructor (0 for the
     * no-argument one).
     */
    int sequenceId = 0;
    /**
     * Kept as a raw long and printed as a plain number; no unit or conversion is applied here.
     */
    long startTime;
    String peerName, peerId, peerClass, vmVendor, vmName, vmVersion;
    int maxRdvConnections, maxRelayConnections;


    /**
     * Leaves the sequence id at 0 and every other field at its default until the setters are
     * called.
     */
    public MonitorStartUpDTOImpl() {
    }


    /**
     * Only the sequence id is set here; getSequenceId returns it unchanged and all other fields
     * start unset.
     */
    public MonitorStartUpDTOImpl(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * @see MonitorStartUpDTO#getMaxRdvConnections()
     */
    public int getMaxRdvConnections() {
        return this.maxRdvConnections;
    }


    /**
     * @see MonitorStartUpDTO#getMaxRelayConnections()
     */
    public int getMaxRelayConnections() {
        return this.maxRelayConnections;
    }


    /**
     * @see MonitorStartUpDTO#getPeerId()
     */
    public String getPeerId() {
        return this.peerId;
    }


    /**
     * @see MonitorStartUpDTO#getPeerClass()
     */
    public String getPeerClass() {
        return this.peerClass;
    }


    /**
     * @see MonitorStartUpDTO#getPeerName()
     */
    public String getPeerName() {
        return this.peerName;
    }


    /**
     * @see MonitorStartUpDTO#getSequenceId
     */
    public int getSequenceId() {
        return this.sequenceId;
    }


    /**
     * @see MonitorStartUpDTO#getStartTime
     */
    public long getStartTime() {
        return this.startTime;
    }


    /**
     * @see MonitorStartUpDTO#getVmName
     */
    public String getVmName() {
        return this.vmName;
    }


    /**
     * @see MonitorStartUpDTO#getVmVendor
     */
    public String getVmVendor() {
        return this.vmVendor;
    }


    /**
     * @see MonitorStartUpDTO#getVmVersion
     */
    public String getVmVersion() {
        return this.vmVersion;
    }


    /**
     * @see MonitorStartUpDTO#setMaxRdvConnections( int )
     */
    public void setMaxRdvConnections( int maxRdvConnections ) {
        this.maxRdvConnections = maxRdvConnections;
    }


    /**
     * @see MonitorStartUpDTO#setMaxRelayConnections( int )
     */
    public void setMaxRelayConnections( int maxRelayConnections ) {
        this.maxRelayConnections = maxRelayConnections;
    }


    /**
     * @see MonitorStartUpDTO#setPeerId( String )
     */
    public void setPeerId( String peerId ) {
        this.peerId = peerId;
    }


    /**
     * @see MonitorStartUpDTO#setPeerClass( String )
     */
    public void setPeerClass( String peerClass ) {
        this.peerClass = peerClass;
    }


    /**
     * @see MonitorStartUpDTO#setPeerName( String )
     */
    public void setPeerName( String peerName ) {
        this.peerName = peerName;
    }


    /**
     * @see MonitorStartUpDTO#setStartTime(long)
     */
    public void setStartTime( long startTime ) {
        this.startTime = startTime;
    }


    /**
     * @see MonitorStartUpDTO#setVmVendor(String)
     */
    public void setVmVendor( String vmVendor ) {
        this.vmVendor = vmVendor;
    }


    /**
     * @see MonitorStartUpDTO#setVmName(String)
     */
    public void setVmName( String vmName ) {
        this.vmName = vmName;
    }


    /**
     * @see MonitorStartUpDTO#setVmVersion(String)
     */
    public void setVmVersion( String vmVersion ) {
        this.vmVersion = vmVersion;
    }


    /**
     * @see MonitorStartUpDTO#toString()
     */
    public String toString() {

        StringBuilder buf = new StringBuilder();

        // Each value is written as name [value] followed by a space, except the last. Null strings
        // print as null and unset numbers as 0, e.g. new MonitorStartUpDTOImpl(3) alone yields
        // sequenceId [3] peerId [null] ... startTime [0] ... vmVersion [null]. The order here
        // differs from the field declaration order, so anything reading this text must follow this
        // sequence.
        buf.append( "sequenceId [" ).append( getSequenceId() ).append( "] " )
           .append( "peerId [" ).append( getPeerId() ).append( "] " )
           .append( "peerName [" ).append( getPeerName() ).append( "] " )
           .append( "peerClass [" ).append( getPeerClass() ).append( "] " )
           .append( "startTime [" ).append( getStartTime() ).append( "] " )
           .append( "maxRdvConnections [" ).append( getMaxRdvConnections() ).append( "] " )
           .append( "maxRelayConnections [" ).append( getMaxRelayConnections() ).append( "] " )
           .append( "vmName [" ).append( getVmName() ).append( "] " )
           .append( "vmVendor [" ).append( getVmVendor() ).append( "] " )
           .append( "vmVersion [" ).append( getVmVersion() ).append( "]" );

        return buf.toString();
    }

}
