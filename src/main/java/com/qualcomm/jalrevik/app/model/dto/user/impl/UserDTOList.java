/*
 * Exposes a fixed UserDTO array as a read-only List, keeping the array given to the constructor
 * without copying it. AbstractList supplies the rest of the List behaviour on top of get and size.
 * The String overloads of indexOf and contains search by user name, not by object equality.
 */
package com.qualcomm.jalrevik.app.model.dto.user.impl;

import com.qualcomm.jalrevik.app.model.dto.user.UserDTO;

import java.io.Serializable;
import java.util.AbstractList;

public class UserDTOList extends AbstractList<UserDTO> implements Serializable
{
    private static final long serialVersionUID = 8086910486324415520L;
    
    private UserDTO[] users;

    public UserDTOList ()
    {
    	users = new UserDTO[0];
    }
    
	public UserDTOList(final UserDTO[] users)
	{
		this.users = users;
	}

	@Override
	public UserDTO get(final int index)
	{
		return users[index];
	}
	
	/**
	 * Returns the position of the first user whose name equals username, or -1 if there is none; a
	 * null username throws.
	 */
	public int indexOf (final String username)
	{
		int index = -1;
		int pos = 0;
	
		for (UserDTO user : users)
		{
			if (username.equals(user.getUserName()))
			{
				index = pos;
				break;
			}
			pos++;
		}
		return index;
	}
	
	/**
	 * Returns a copy, so changes to the returned array do not reach this list.
	 */
	public UserDTO[] toArray()
	{
		return users.clone();
	}
	
	public boolean contains (final String username)
	{
		boolean found = false;
	
		for (UserDTO user : users)
		{
			if (username.equals(user.getUserName()))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public int size()
	{
		return users.length;
	}
}
