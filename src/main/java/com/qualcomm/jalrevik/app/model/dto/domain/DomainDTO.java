/*
 * Declares a serializable carrier for a domain: id, name, description, token, an array of role
 * names, a user count, a poll date, a virtual flag and a peer id. Deleted, inserted and updated
 * flags and an error message can be read here but have no setters here.
 */
package com.qualcomm.jalrevik.app.model.dto.domain;

import java.io.Serializable;
import java.util.Date;

public interface DomainDTO extends Serializable {

	public boolean isDeleted();

	public boolean isInserted();

	public boolean isUpdated();

	public String getErrorMessage();

	public String getDomainId();

	public String getDomainName();

	public String getDomainDescription();

	public String getToken();

	/**
	 * Roles are returned as a bare String array, so callers share it with the object rather than
	 * getting a list copy.
	 */
	public String[] getRoles();

	public int getUserCount();

	/**
	 * Uses the mutable java.util.Date type, so the returned instance can be changed by the caller.
	 */
	public Date getPollDate();

	public boolean isVirtual();

	public String getPeerId();

	public void setDomainId(String domainId);

	public void setDomainName(String domainName);

	public void setDomainDescription(String domainDescription);

	public void setToken(String token);

	public void setRoles(String[] roles);

	public void setUserCount(int userCount);

	public void setPollDate(Date pollDate);

	public void setVirtual(boolean virtual);

	public void setPeerId(String peerId);

}
