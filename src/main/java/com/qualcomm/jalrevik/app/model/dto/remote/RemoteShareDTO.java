/*
 * Declares a share record that links a local username, domain id and UUID to a remote username,
 * domain id and UUID, along with a description map, an int status and a share date. The share date
 * can be read through this interface but not set.
 */
package com.qualcomm.jalrevik.app.model.dto.remote;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface RemoteShareDTO extends Serializable {

    public Map<String, String> getDescription();

    public String getDomainId();

    public String getRemoteDomainId();

    public String getRemoteUUID();

    public String getRemoteUsername();

    public Date getShareDate();

    public int getStatus();

    public String getUUID();

    public String getUsername();

    public void setDescription( Map<String, String> description );

    public void setDomainId( String domainId );

    public void setRemoteDomainId( String remoteDomainId );

    public void setRemoteUUID( String remoteUUID );

    public void setRemoteUsername( String remoteUsername );

    public void setStatus( int status );

    public void setUUID( String uuid );

    public void setUsername( String username );

}
