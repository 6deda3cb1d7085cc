/*
 * Declares the profile, account and status values of a user as a serializable object, with getters
 * for all of them and setters for most.
 */
package com.qualcomm.jalrevik.app.model.dto.user;

import java.io.Serializable;
import java.util.Date;

public interface UserDTO extends Serializable {

    /**
     * The day, month and year of birth are read-only here and only setDateOfBirth is declared, so
     * how they relate to the full date is left to implementations.
     */
    public int getBirthDay();

    public int getBirthMonth();

    public int getBirthYear();

    public String getCountry();

    public String getCredentials();

    public Date getDateOfBirth();

    public String[] getDomainIds();

    public String getEmailAddress();

    /**
     * Read-only in this interface; no setter is declared for the error message.
     */
    public String getErrorMessage();

    public String getFirstName();

    public char getGender();

    public Date getLastLoggedInDate();

    public String getLastName();

    public String getMetadata();

    public String getProfilePic();

    public String getProfileThumbPic();

    public String[] getRoles();

    public Date getSignUpDate();

    public String getUserName();

    public boolean isActive();

    /**
     * isDeleted, isInserted and isUpdated have no setters here, unlike isActive, so only
     * implementations decide these flags.
     */
    public boolean isDeleted();

    public boolean isInserted();

    public boolean isUpdated();

    public void setActive( boolean active );

    public void setCountry( String country );

    public void setCredentials( String credentials );

    public void setDateOfBirth( Date dateOfBirth );

    public void setDomainIds( String[] domainIds );

    public void setEmailAddress( String emailAddress );

    public void setFirstName( String firstName );

    public void setGender( char gender );

    public void setLastLoggedInDate( Date lastLoggedInDate );

    public void setLastName( String lastName );

    public void setMetadata( String metadata );

    public void setProfilePic( String profilePic );

    public void setProfileThumbPic( String profileThumbPic );

    public void setRoles( String[] roles );

    public void setSignUpDate( Date signUpDate );

    public void setUserName( String userName );

}
