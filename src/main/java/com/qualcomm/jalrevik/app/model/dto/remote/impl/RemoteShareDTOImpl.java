/*
 * Implements the share record as plain fields with no validation: each setter stores its argument
 * and each getter returns it unchanged. An instance can be built empty or through a constructor
 * that fills everything except the share date. Only setDate assigns that date, so it stays null
 * until then. toString reports only whether the description map is null or empty, not its entries.
 */
package com.qualcomm.jalrevik.app.model.dto.remote.impl;

import com.qualcomm.jalrevik.app.model.dto.remote.RemoteShareDTO;

import java.util.Date;
import java.util.Map;

public class RemoteShareDTOImpl implements RemoteShareDTO {


    /**
     * Fixed id that Java serialization compares when reading an instance back; changing it makes
     * instances written with the old id unreadable.
     */
    private static final long serialVersionUID = -584300591586161702L;

    /**
     * Not filled by the full constructor; stays null until setDate is called.
     */
    private Date shareDate;

    private String username;

    private String domainId;

    private String uuid;

    private String remoteUsername;

    private String remoteDomainId;

    private String remoteUUID;

    /**
     * Stored as the caller's map itself, so later changes to that map are seen through
     * getDescription.
     */
    private Map<String, String> description;

    /**
     * Plain int with no range check; any value passed in is kept.
     */
    private int status;


    public RemoteShareDTOImpl() {

    }

    /**
     * Fills all fields except shareDate. Arguments are taken as given, null included.
     */
    public RemoteShareDTOImpl( String username, String domainId, String uuid, String remoteUsername,
                               String remoteDomainId, String remoteUUID, Map<String, String> description,
                               int status ) {
        this.username = username;
        this.domainId = domainId;
        this.uuid = uuid;
        this.remoteUsername = remoteUsername;
        this.remoteDomainId = remoteDomainId;
        this.remoteUUID = remoteUUID;
        this.description = description;
        this.status = status;

    }


    public Map<String, String> getDescription() {
        return description;
    }

    public String getUsername() {
        return username;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }

    public String getRemoteDomainId() {
        return remoteDomainId;
    }

    public String getRemoteUUID() {
        return remoteUUID;
    }

    public String getUUID() {
        return uuid;
    }

    public Date getShareDate() {
        return shareDate;
    }

    public int getStatus() {
        return status;
    }

    public void setUsername( String username ) {
        this.username = username;
    }

    public void setDescription( Map<String, String> description ) {
        this.description = description;
    }

    public void setDomainId( String domainId ) {
        this.domainId = domainId;
    }

    public void setRemoteUsername( String remoteUsername ) {
        this.remoteUsername = remoteUsername;
    }

    public void setRemoteDomainId( String remoteDomainId ) {
        this.remoteDomainId = remoteDomainId;
    }

    public void setRemoteUUID( String remoteUuid ) {
        this.remoteUUID = remoteUuid;
    }

    public void setUUID( String uuid ) {
        this.uuid = uuid;
    }

    /**
     * Sets the share date returned by {@link #getShareDate()}.
     */
    public void setDate( Date shareDate ) {
        this.shareDate = shareDate;
    }

    public void setStatus( int status ) {
        this.status = status;
    }


    public String toString() {
        StringBuilder buf = new StringBuilder();

        // Two labels differ from the getter names (remoteUuid and remote_username), so text read
        // from this output must use these labels. The description shows true when it is null or
        // has no entries, and shareDate prints through Date.toString, or as null.
        buf.append( "domainId [" )
           .append( getDomainId() ).append( "] " )
           .append( "uuid [" ).append( getUUID() ).append( "] " )
           .append( "username [" ).append( getUsername() ).append( "] " )
           .append( "remoteDomainId [" ).append( getRemoteDomainId() ).append( "] " )
           .append( "remoteUuid [" ).append( getRemoteUUID() ).append( "] " )
           .append( "remote_username [" ).append( getRemoteUsername() ).append( "] " )
           .append( "description.isEmpty [" ).append( description == null || description.isEmpty() ).append( "] " )
           .append( "shareDate [" ).append( shareDate ).append( "] " )
           .append( "status [" ).append( getStatus() ).append( "]" );

        return buf.toString();
    }

}
