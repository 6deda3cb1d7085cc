/*
 * Holds an ordered list of ProtocolInfo entries, built from a comma-separated string or added one
 * at a time. It can return the entries as a comma-joined string, as an array, or as the content
 * formats of the entries whose protocol matches.
 */
package com.jalrevik.android.remote.upnp;

import java.util.ArrayList;
import java.util.Iterator;

public class ProtocolInfoList
{
	/**
	 * Raw list that holds only ProtocolInfo objects; the casts in the loops below depend on that.
	 */
	ArrayList list = new ArrayList();
	
	public ProtocolInfoList()
	{
	}
	
	public ProtocolInfoList(String listInput)
	{
		this();
		
		// Splits on every comma with no trimming, so "a, b" gives "a" and " b"; split drops
		// trailing empty pieces.
		String [] array = listInput.split(",");
			
		for(int x=0; x < array.length; x++)
		{
			add(array[x]);
		}
	}
	
	public void add(String input)
	{
		ProtocolInfo newInfo = new ProtocolInfo(input);
		
		list.add(newInfo);
	}
	
	public boolean add(ProtocolInfo input)
	{
		return list.add(input);
	}

	public ProtocolInfo[] getProtocolInfo()
	{
		ProtocolInfo [] array = new ProtocolInfo[list.size()];
		list.toArray(array);
		return array;
	}

	public String getProtocolInfoList()
	{
		StringBuffer buf = new StringBuffer();
		ProtocolInfo info;
		
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			info = (ProtocolInfo)iter.next();
			buf.append(info.getProtocolInfo());
			// The comma goes only between items, so a single entry yields no comma and an empty
			// list yields "".
			if(iter.hasNext())
			{
				buf.append(',');
			}
		}
		
		return buf.toString();
	}
	
	public String[] getContentFormats(String protocol)
	{
		ArrayList newList = new ArrayList();
		String [] array;
		ProtocolInfo info;
		
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			info = (ProtocolInfo)iter.next();	
			if(info.getProtocol().equals(protocol))
				newList.add(info.getContentFormat());
		}

		array = new String[newList.size()];
		newList.toArray(array);
		return array;
	}
}
