/*
 * Holds a bundle's fields in mutable package-private slots, with getters and setters that store
 * and return the values unchanged. It adds setters for the deleted, inserted and updated flags and
 * for the error message, plus extra getIs-style getters for the default and registered flags,
 * which the interface lacks. toString builds a one-line summary for logs or debugging.
 */
package com.qualcomm.jalrevik.app.model.dto.bundle.impl;

import com.qualcomm.jalrevik.app.model.dto.bundle.BundleDTO;

public class BundleDTOImpl implements BundleDTO {

	private static final long serialVersionUID = -5118572020576890175L;

	/**
	 * Fields start at Java defaults: false for the flags, 0 for the ints and null for the strings
	 * and the platforms array. They stay at these values until a setter runs.
	 */
	boolean deleted;
	boolean inserted;
	boolean updated;
	String errorMessage;
	int bundleId;
	String bundleLocation;
	String bundleName;
	String bundleDescription;
	int bundleLevel;
	boolean isDefaultBundle;
	boolean isRegisteredBundle;
	int[] platforms;

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * This setter, and the other setIs setters, are reachable only through a BundleDTOImpl
	 * reference, because BundleDTO does not declare them.
	 */
	public void setIsDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isInserted() {
		return inserted;
	}

	public void setIsInserted(boolean inserted) {
		this.inserted = inserted;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setIsUpdated(boolean updated) {
		this.updated = updated;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getBundleId() {
		return bundleId;
	}

	public String getBundleLocation() {
		return bundleLocation;
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getBundleDescription() {
		return bundleDescription;
	}

	public int getBundleLevel() {
		return bundleLevel;
	}

	public boolean isDefaultBundle() {
		return isDefaultBundle;
	}

	public boolean isRegisteredBundle() {
		return this.isRegisteredBundle;
	}

	/**
	 * Returns the same field as isDefaultBundle, so the two getters always agree.
	 */
	public boolean getIsDefaultBundle() {
		return isDefaultBundle;
	}

	public boolean getIsRegisteredBundle() {
		return this.isRegisteredBundle;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements are seen by this
	 * object too.
	 */
	public int[] getPlatforms() {
		return platforms;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setBundleId(int bundleId) {
		this.bundleId = bundleId;
	}

	public void setBundleLocation(String bundleLocation) {
		this.bundleLocation = bundleLocation;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public void setBundleDescription(String bundleDescription) {
		this.bundleDescription = bundleDescription;
	}

	public void setBundleLevel(int bundleLevel) {
		this.bundleLevel = bundleLevel;
	}

	public void setDefaultBundle(boolean isDefaultBundle) {
		this.isDefaultBundle = isDefaultBundle;
	}

	public void setRegisteredBundle(boolean isCoreBundle) {
		this.isRegisteredBundle = isCoreBundle;
	}

	/**
	 * Keeps the caller's array reference without copying it, and null is accepted as given.
	 */
	public void setPlatforms(int[] platforms) {
		this.platforms = platforms;
	}

	/**
	 * The summary covers only id, location, name, level and the two flags, and null strings print
	 * as "null". For example, with id 3 and level 1 set, the output starts "bundleId [3]
	 * bundleLocation [null] bundleName [null] bundleLevel [1]".
	 */
	public String toString() {
		return "bundleId [" + this.getBundleId() + "]" + " bundleLocation ["
				+ this.getBundleLocation() + "]" + " bundleName ["
				+ this.getBundleName() + "]" + " bundleLevel ["
				+ this.getBundleLevel() + "]" + " isDefaultBundle ["
				+ this.isDefaultBundle() + "]" + " isRegisteredBundle ["
				+ this.isRegisteredBundle + "]";
	}

}
