package com.jalrevik;

/** 
 * Jalrevik version information.
 */
public interface Version {

	/**
	 * Jalrevik version number.
	 */
	public static final String VERSION_NUMBER = "Dummy Version";

	/**
	 * Returns the version number of the application.
	 * 
	 * @return Jalrevik version number.
	 */
	public String getVersionNumber();

	/**
	 * Returns the version of the application.
	 * 
	 * @return Application version.
	 */
	public ApplicationVersion getApplicationVersion();

}
