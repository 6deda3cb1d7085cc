/*
 * Declares a serializable carrier for a country's code and name as plain strings.
 */
package com.qualcomm.jalrevik.app.model.dto.country;

import java.io.Serializable;

public interface CountryDTO extends Serializable {

	public String getCountryCode();

	public String getCountryName();

	public void setCountryCode(String code);

	public void setCountryName(String name);

}
