/*
 * Holds a domain's fields in mutable package-private slots, with getters and setters that pass
 * values straight through and make no copies. It adds setters for the deleted, inserted and
 * updated flags and for the error message, which the interface does not declare. toString joins
 * the roles with commas and builds a one-line summary of the main fields.
 */
package com.qualcomm.jalrevik.app.model.dto.domain.impl;

import com.qualcomm.jalrevik.app.model.dto.domain.DomainDTO;

import java.util.Date;

public class DomainDTOImpl implements DomainDTO {

	private static final long serialVersionUID = -4597390317175490704L;

	boolean deleted;
	boolean inserted;
	boolean updated;
	String errorMessage;
	String domainId;
	String domainName;
	String domainDescription;
	String token;
	/**
	 * Starts as an empty array rather than null, so toString on a fresh object prints "roles []"
	 * instead of failing on the array length.
	 */
	String[] roles = new String[0];
	int userCount;
	Date pollDate;
	boolean virtual;
	String peerId;

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * This setter, and the other setIs setters, work only through a DomainDTOImpl reference, since
	 * DomainDTO has no matching declarations.
	 */
	public void setIsDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public boolean isInserted() {
		return inserted;
	}

	public void setIsInserted(boolean inserted) {
		this.inserted = inserted;
	}

	@Override
	public boolean isUpdated() {
		return updated;
	}

	public void setIsUpdated(boolean updated) {
		this.updated = updated;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getDomainId() {
		return domainId;
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public String getDomainDescription() {
		return domainDescription;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String[] getRoles() {
		// Returns the stored array itself, so edits to its elements also change this object.
		return roles;
	}

	@Override
	public int getUserCount() {
		return userCount;
	}

	@Override
	public Date getPollDate() {
		return pollDate;
	}

	@Override
	public boolean isVirtual() {
		return virtual;
	}

	@Override
	public String getPeerId() {
		return peerId;
	}

	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	@Override
	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	@Override
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	@Override
	public void setDomainDescription(String domainDescription) {
		this.domainDescription = domainDescription;
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public void setRoles(String[] roles) {
		this.roles = roles;
	}

	@Override
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	@Override
	public void setPollDate(Date pollDate) {
		this.pollDate = pollDate;
	}

	@Override
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	@Override
	public void setPeerId(String id) {
		this.peerId = id;
	}

	public String toString() {
		// Joins the roles with a comma between entries and none after the last. For
		// ["admin","user"], i=0 appends "admin," and i=1 appends "user", giving "admin,user". A
		// null element appends "null".
		StringBuilder joinedRoles = new StringBuilder();
		String[] roleArray = this.getRoles();
		for (int i = 0; i < roleArray.length; i++) {
			joinedRoles.append(roleArray[i]);
			if (i != roleArray.length - 1) {
				joinedRoles.append(",");
			}
		}

		// Description, the status flags and the error message are left out of the summary.
		// pollDate prints through Date.toString, or as "null" when unset.
		return "domainId [" + this.getDomainId() + "] domainName ["
				+ this.getDomainName() + "] token [" + this.token + "] roles ["
				+ joinedRoles.toString() + "] userCount [" + this.getUserCount()
				+ "] pollDate [" + this.getPollDate() + "] virtual["
				+ this.isVirtual() + "]" + " peerId [" + this.getPeerId() + "]";
	}
}
