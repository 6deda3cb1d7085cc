/*
 * Declares a serializable carrier for one bundle: its id, location, name, description and level,
 * its default and registered flags, and an int array of platforms. It also exposes deleted,
 * inserted and updated flags and an error message, which can be read here but have no setters
 * here.
 */
package com.qualcomm.jalrevik.app.model.dto.bundle;

import java.io.Serializable;

public interface BundleDTO extends Serializable {

	/**
	 * Only getters are declared for the three status flags and the error message, so code that
	 * sets them must hold an implementing type.
	 */
	public boolean isDeleted();

	public boolean isInserted();

	public boolean isUpdated();

	public String getErrorMessage();

	public int getBundleId();

	public String getBundleLocation();

	public String getBundleName();

	public String getBundleDescription();

	public int getBundleLevel();

	public boolean isDefaultBundle();

	public boolean isRegisteredBundle();

	public int[] getPlatforms();

	public void setBundleId(int bundleId);

	public void setBundleLocation(String bundleLocation);

	public void setBundleName(String bundleName);

	public void setBundleDescription(String bundleDescription);

	public void setBundleLevel(int bundleLevel);

	public void setDefaultBundle(boolean isDefaultBundle);

	/**
	 * The parameter is named isCoreBundle, but in BundleDTOImpl the value goes into the registered
	 * flag read by isRegisteredBundle.
	 */
	public void setRegisteredBundle(boolean isCoreBundle);

	public void setPlatforms(int[] platforms);

}
