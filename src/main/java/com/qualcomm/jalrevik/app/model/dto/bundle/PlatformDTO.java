/*
 * Declares a serializable carrier for one platform's int id, name and description, each with a
 * plain getter and setter.
 */
package com.qualcomm.jalrevik.app.model.dto.bundle;

import java.io.Serializable;

public interface PlatformDTO extends Serializable {

	public int getPlatformId();

	public String getPlatformName();

	public String getPlatformDescription();

	public void setPlatformId(int platformId);

	public void setPlatformName(String platformName);

	public void setPlatformDescription(String platformDescription);

}
