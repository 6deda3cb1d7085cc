/*
 * Holds one friend request: the requesting username, the name of the friend still pending, and the
 * request date. Fields are set and read only through plain setters and getters. toString prints
 * all three as "label [value]" pairs, in the order username, pendingFriendName, friendRequestDate.
 */
package com.qualcomm.jalrevik.app.model.dto.user.impl;

import com.qualcomm.jalrevik.app.model.dto.user.UserFriendRequestDTO;

import java.util.Date;

public class UserFriendRequestDTOImpl implements UserFriendRequestDTO
{

	private static final long serialVersionUID = -5579644820974407718L;

	String username;
	String pendingFriendName;
	Date friendRequestDate;
	
	public Date getFriendRequestDate()
    {
	    return friendRequestDate;
    }

	public String getPendingFriendName()
    {
	    return pendingFriendName;
    }

	public String getUsername()
    {
	    return username;
    }

	public void setFriendRequestDate(Date friendRequestDate)
    {
	    this.friendRequestDate = friendRequestDate;
    }

	public void setPendingFriendName(String pendingFriendName)
    {
	    this.pendingFriendName = pendingFriendName;
    }

	public void setUsername(String username)
    {
	    this.username = username;
    }
	
	/**
	 * Reads each value through its getter; a field that was never set prints as "null".
	 */
	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("username [").append(getUsername()).append("]");
		sb.append(" pendingFriendName [").append(getPendingFriendName()).append("]");
		sb.append(" friendRequestDate [").append(getFriendRequestDate()).append("]");
		
		return sb.toString();
	}	
}
