/*
 * Keeps a country code and name in two mutable string fields, both null until set. toString shows
 * both, printing null values as "null", for example "countryCode [null] countryName [null]".
 */
package com.qualcomm.jalrevik.app.model.dto.country.impl;

import com.qualcomm.jalrevik.app.model.dto.country.CountryDTO;

public class CountryDTOImpl implements CountryDTO {

	private static final long serialVersionUID = -4553391430700453522L;

	String countryCode;
	String countryName;

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryCode(String code) {
		this.countryCode = code;
	}

	public void setCountryName(String name) {
		this.countryName = name;
	}

	public String toString() {
		return "countryCode [" + this.getCountryCode() + "]"
				+ " countryName [" + this.getCountryName() + "]";
	}

}
