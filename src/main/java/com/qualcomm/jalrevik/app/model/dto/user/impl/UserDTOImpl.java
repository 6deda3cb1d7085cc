/*
 * Holds one user's account and profile values in plain fields behind getters and setters, plus
 * three status flags (inserted, updated, deleted) that are set separately from the data. The only
 * setter with side effects is setDateOfBirth, which also fills birthDay, birthMonth and birthYear,
 * so those three match the date only when it is set through that method. toString renders most
 * fields as "label [value]" pairs, joining the two arrays with commas; credentials, errorMessage
 * and the three flags are left out.
 */
package com.qualcomm.jalrevik.app.model.dto.user.impl;

import com.qualcomm.jalrevik.app.model.dto.user.UserDTO;

import java.util.Calendar;
import java.util.Date;

public class UserDTOImpl implements UserDTO
{
	
	private static final long serialVersionUID = 8523868110557266436L;
	
	String errorMessage ;
	/**
	 * Starts as an empty array rather than null, so toString can loop over it even if setDomainIds
	 * is never called.
	 */
	String[] domainIds = new String[] { };
	String credentials ;
	String userName ;
	/**
	 * Starts empty for the same reason as domainIds: toString reads its length.
	 */
	String[] roles = new String[] { };
	String country ;
	String emailAddress ;
	String firstName ;
	String lastName ;
	/**
	 * These three have no setters of their own; they stay 0 until setDateOfBirth fills them.
	 */
	int birthDay ;
	int birthMonth ;													
	int birthYear ;
	boolean active ;
    /**
     * Holds the char with code 0 until set, and isGenderNull treats that value as "no gender".
     */
    char gender ;
    String profilePic;
    String profileThumbPic;
    String metadata;
	
	Date dateOfBirth ;													
	Date signUpDate ;													
	Date lastLoggedInDate ;			
	
	/**
	 * The three flags are independent booleans; no code here sets one from another or from a data
	 * change.
	 */
	boolean inserted;
	boolean updated;
	boolean deleted;
	
	public boolean isDeleted()
    {
	    return deleted;
    }


	public void setIsDeleted(boolean deleted)
    {
	    this.deleted = deleted;
    }

	public boolean isInserted()
    {
	    return inserted;
    }


	public void setIsInserted(boolean inserted)
    {
	    this.inserted = inserted;
    }


	public boolean isUpdated()
    {
	    return updated;
    }


	public void setIsUpdated(boolean updated)
    {
	    this.updated = updated;
    }


	/**
	 * Returns true only when gender still has the default char code 0, for example when setGender
	 * was never called.
	 */
	private boolean isGenderNull ()
	{
		boolean isNull = false;
		if (getGender() == 0) isNull = true;
		return isNull;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller's edits to it change this object;
	 * getRoles behaves the same way.
	 */
	public String[] getDomainIds()
	{
		return domainIds;
	}

	public String getCredentials()
	{
		return credentials;
	}

	public String getUserName()
	{
		return userName;
	}

	public String[] getRoles()
	{
		return roles;
	}

	public String getCountry()
	{
		return country;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public int getBirthDay()
	{
		return birthDay;
	}

	public int getBirthMonth()
	{
		return birthMonth;
	}

	public int getBirthYear()
	{
		return birthYear;
	}

	public Date getDateOfBirth()
	{
		return dateOfBirth;
	}

	public Date getSignUpDate()
	{
		return signUpDate;
	}

	public Date getLastLoggedInDate()
	{
		return lastLoggedInDate;
	}

	public char getGender()
	{
		return gender;
	}

	public boolean isActive()
	{
		return active;
	}
	
	public String getProfilePic ()
	{
		return profilePic;
	}
	
	public String getProfileThumbPic()
	{
		return profileThumbPic;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Stores the caller's array reference as given; it must not be null, because toString reads
	 * its length.
	 */
	public void setDomainIds(String[] domainIds)
	{
		this.domainIds = domainIds;
	}

	public void setCredentials(String credentials)
	{
		this.credentials = credentials;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setRoles(String[] roles)
	{
		this.roles = roles;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	/**
	 * Stores the date and splits it into day, month and year using a Calendar in the default time
	 * zone and locale. The argument must not be null, because Calendar.setTime reads it.
	 */
	public void setDateOfBirth(Date dateOfBirth)
	{
		this.dateOfBirth = dateOfBirth;
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateOfBirth);
		this.birthDay = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months start at 0, so a date in March gives MONTH 2 and birthMonth 3.
		this.birthMonth = cal.get( Calendar.MONTH ) + 1;
		this.birthYear = cal.get( Calendar.YEAR );
	}

	public void setSignUpDate(Date signUpDate)
	{
		this.signUpDate = signUpDate;
	}

	public void setLastLoggedInDate(Date lastLoggedInDate)
	{
		this.lastLoggedInDate = lastLoggedInDate;
	}

	public void setGender(char gender)
	{
		this.gender = gender;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public void setProfilePic (String profilePic)
	{
		this.profilePic = profilePic;
	}

	public void setProfileThumbPic (String profileThumbPic)
	{
		this.profileThumbPic = profileThumbPic;
	}


	public String getMetadata()
    {
	    return metadata;
    }


	public void setMetadata(String metadata)
    {
	    this.metadata = metadata;
    }


	/**
	 * Builds the role and domain lists first, then appends each field in a fixed order as "label
	 * [value]"; null strings and dates print as "null".
	 */
	public String toString ()
	{
		StringBuilder bob = new StringBuilder();
		String[] stringArray = getRoles();
		int i;
		// The comma is added after every element except the last, so roles {"a","b","c"} give
		// "a,b,c" and an empty array gives "".
		for (i=0; i < stringArray.length; i++)
		{
			bob.append(stringArray[i]);
			if (i != (stringArray.length - 1))
				bob.append(",");
		}
			
		StringBuilder bob2 = new StringBuilder();
		String[] domainArray = getDomainIds();
		for (i=0; i < domainArray.length; i++)
		{
			bob2.append(domainArray[i]);
			if (i != (domainArray.length - 1))
				bob2.append(",");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("userName [").append(getUserName()).append("]");
		sb.append(" domainIds [").append(bob2.toString()).append("]");
		sb.append(" roles [").append(bob.toString()).append("]");
		sb.append(" birthDay [").append(birthDay).append("]");
		sb.append(" birthMonth [").append(birthMonth).append("]");
		sb.append(" birthYear [").append(birthYear).append("]");
		sb.append(" country [").append(country).append("]");
		sb.append(" emailAddress [").append(emailAddress).append("]");
		sb.append(" firstName [").append(firstName).append("]");
		sb.append(" lastName [").append(lastName).append("]");
		sb.append(" dateOfBirth [").append(dateOfBirth).append("]");
		sb.append(" signUpDate [").append(signUpDate).append("]");
		sb.append(" lastLoggedInDate [").append(lastLoggedInDate).append("]");
		// An unset gender prints as the character '0' instead of the invisible char with code 0.
		sb.append(" gender [").append(true==isGenderNull() ? '0' : getGender()).append("]");
		sb.append(" isActive [").append(isActive()).append("]");
		sb.append(" profilePic [").append(getProfilePic()).append("]");
		sb.append(" profileThumbPic [").append(getProfileThumbPic()).append("]");
		sb.append(" metadata [").append(getMetadata()).append("]");
		return sb.toString();
	}
}
