/*
 * Maps file names to mimetypes by extension, using the "mime_types.properties" asset loaded once
 * into a lazily created singleton. Only the Context passed to the first successful getInstance
 * call is used to read it.
 */
package com.jalrevik.android.app.common._import.dlna;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MimeTypeHelper {
	private static volatile MimeTypeHelper inst = null;
	private Properties mimeMap = new Properties();

	private MimeTypeHelper(Context context){
		InputStream inStream = null;
		try {
			inStream = context.getAssets().open("mime_types.properties");
			mimeMap.load(inStream);
		}
		catch (IOException ioe){
            // If the asset is missing or unreadable, getInstance throws and stores no instance, so
            // a later call tries again.
            throw new IllegalArgumentException("Error getting mime_types.properties. Message was: " + ioe.getMessage(), ioe);
		}
		finally{
			if (inStream != null){
				try {
					inStream.close();
				} catch (IOException e) {
					// ignore we cannot close this stream
				}
			}
		}
	}
	
	public boolean hasValidExtension(String name){
		boolean isValid = false;
		String mimeType = determineMimetype(name);
		if (mimeType != null){
			isValid = true;
		}
		return isValid;
	}
	
	public String stripExtension(String name){
		if (name != null){
			// Only the last extension is removed: "a.tar.gz" becomes "a.tar", and names without a
			// dot are returned unchanged.
			int lastIndex = name.lastIndexOf('.');
			if (lastIndex != -1){
			 name = name.substring(0, lastIndex);
			}			
		}
		else {
			name = null;
		}
		return name;
	}
	
	public String determineMimetype(String name){
		String mimeType = null;
		if (name != null){
			// The lowercased text after the last dot is the key, so "Photo.JPG" looks up "jpg". A
			// name without a dot uses the whole name, because lastIndexOf returns -1.
			String ext = name.substring(name.lastIndexOf('.') + 1, name.length());
			mimeType = mimeMap.getProperty(ext.toLowerCase());
		}
		return mimeType;
		
	}

	public static MimeTypeHelper getInstance(Context context){
		// This is double-checked locking: the volatile field makes sure the unsynchronized first
		// read sees a fully built instance.
		if (inst == null){
			synchronized (MimeTypeHelper.class) {
				if (inst == null){
					inst = new MimeTypeHelper(context);
				}
			}
		}
		return inst;
	}
}
