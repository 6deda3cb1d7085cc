/*
 * Stores a platform's id, name and description in mutable fields. It can be built empty and filled
 * through setters, or filled at once by the three-argument constructor. toString prints all three
 * values.
 */
package com.qualcomm.jalrevik.app.model.dto.bundle.impl;

import com.qualcomm.jalrevik.app.model.dto.bundle.PlatformDTO;

public class PlatformDTOImpl implements PlatformDTO {

	private static final long serialVersionUID = -6851718155187138729L;

	int platformId;
	String platformName;
	String platformDescription;

	/**
	 * Leaves platformId at 0 and the name and description null until the setters run.
	 */
	public PlatformDTOImpl() {
		super();
	}

	/**
	 * Assigns the three arguments as given, so null strings are accepted.
	 */
	public PlatformDTOImpl(int platformId, String platformName,
			String platformDescription) {
		super();
		this.platformId = platformId;
		this.platformName = platformName;
		this.platformDescription = platformDescription;
	}

	public String getPlatformDescription() {
		return platformDescription;
	}

	public int getPlatformId() {
		return platformId;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformDescription(String platformDescription) {
		this.platformDescription = platformDescription;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	/**
	 * Given id 2, name "x" and a null description, the output is "platformId [2] platformName [x]
	 * platformDescription [null]".
	 */
	public String toString() {
		return "platformId [" + this.getPlatformId() + "]" + " platformName ["
				+ this.getPlatformName() + "]" + " platformDescription ["
				+ this.getPlatformDescription() + "]";
	}

}
