/*
 * Holds one invitation: the inviting username, the target email address, and the invite date, each
 * set and read through plain accessors. toString prints the email address first, then the username
 * and date, each as a "label [value]" pair.
 */
package com.qualcomm.jalrevik.app.model.dto.user.impl;

import com.qualcomm.jalrevik.app.model.dto.user.UserInviteDTO;

import java.util.Date;

public class UserInviteDTOImpl implements UserInviteDTO
{

	private static final long serialVersionUID = -7711091924230484761L;

	String username;
	String emailAddress;
	Date inviteDate;
	
	public String getEmailAddress()
    {
	    return emailAddress;
    }

	public Date getInviteDate()
    {
	    return inviteDate;
    }

	public String getUsername()
    {
	    return username;
    }

	public void setEmailAddress(String emailAddress)
    {
	    this.emailAddress = emailAddress;
    }

	public void setInviteDate(Date inviteDate)
    {
	    this.inviteDate = inviteDate;
    }

	public void setUsername(String username)
    {
	    this.username = username;
    }
	
	/**
	 * A field that was never set appears as "null" in the output.
	 */
	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("emailAdress [").append(getEmailAddress()).append("]");
		sb.append(" username [").append(getUsername()).append("]");
		sb.append(" inviteDate [").append(getInviteDate()).append("]");
		
		return sb.toString();
		
	}	
}
