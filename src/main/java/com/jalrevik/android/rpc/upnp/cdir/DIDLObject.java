/*
 * Base model for a content-directory entry: title, identifiers, UPnP class, a restricted flag,
 * free-form string properties, an image URL and a list of Res resources. It travels either as a
 * parcel or through Java serialization. A parcel starts with the runtime class name, which the
 * shared CREATOR reads to choose Container or Item; the subclass constructor then reads the base
 * fields in writeToParcel order. The properties Bundle is transient, so writeObject and readObject
 * pass it as a HashMap of strings.
 */
package com.jalrevik.android.rpc.upnp.cdir;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class DIDLObject implements Parcelable, Serializable {
	ArrayList<Res> res;
	String title;
	String id;
	String parentId;
	String upnpClass;
	boolean restricted;
	/**
	 * Default serialization skips this Bundle; writeObject and readObject copy its entries by
	 * hand.
	 */
	transient Bundle properties;
	String imageUrl;
	String clazz;

	public enum BitmapSize {
		SIZE_THUMBNAIL, SIZE_REGULAR
	};

	public DIDLObject() {
		properties = new Bundle();
		res = new ArrayList<Res>();
		// The concrete subclass name is recorded so that writeToParcel can put it at the front of
		// the parcel.
		clazz = this.getClass().getName();
	}

	public static final Parcelable.Creator<DIDLObject> CREATOR = new Parcelable.Creator<DIDLObject>() {
		@Override
		public DIDLObject createFromParcel(Parcel in) {
			String cl = in.readString();
			// first in line is classname... read it and instantiate a new one
			// of that class
			if (cl.equals(Container.class.getName())) {
				return new Container(in);
			} else {
				// must be an item then
				return new Item(in);
			}
		}

		@Override
		public DIDLObject[] newArray(int size) {
			return new DIDLObject[size];
		}
	};

	// constructor for impl. of parcelable
	public DIDLObject(Parcel in) {
		// The class name has already been read by the creator, so reading here starts at title.
		clazz = this.getClass().getName();
		title = in.readString();
		id = in.readString();
		parentId = in.readString();
		upnpClass = in.readString();
		// The restricted flag is sent as text and read back with parseBoolean.
		restricted = Boolean.parseBoolean(in.readString());
		properties = in.readBundle();
		imageUrl = in.readString();
		res = new ArrayList<Res>();
		in.readTypedList(res, Res.CREATOR);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String t) {
		this.title = t;
		// Values longer than 256 characters are cut to their first 255, so 300 characters become
		// 255, while a value of exactly 256 is kept whole. setUpnpClass and setProperty apply the
		// same rule.
		if (title.length() > 256)
			title = title.substring(0, 255);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getUpnpClass() {
		return upnpClass;
	}

	public void setUpnpClass(String uc) {
		this.upnpClass = uc;
		if (upnpClass.length() > 256)
			upnpClass = upnpClass.substring(0, 255);
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public void setProperty(String key, String value) {
		if (value.length() > 256) {
			value = value.substring(0, 255);
		}
		properties.putString(key, value);
	}

	public String getProperty(String key) {
		return properties.getString(key);
	}

	public Set<String> getPropertyNames() {
		return properties.keySet();
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Res[] getRes() {
		// Builds a new array on each call, so changing the array does not change the stored list.
		return res.toArray(new Res[res.size()]);
	}

	/**
	 * Appends to the existing list rather than replacing it, so passing the same array twice
	 * stores each entry twice.
	 */
	public void setRes(Res[] res) {
		for (Res r : res) {
			this.res.add(r);
		}
	}

	/**
	 * Compares whole strings exactly and skips resources whose URL is null.
	 */
	public boolean containsResUrl(String resUrl) {
		if (res != null) {
			for (Res r : res) {
				String url = r.getUrl();
				if (url != null && url.equals(resUrl)) {
					return true;
				}
			}
		}
		return false;
	}

	// Parcelable interface impl.
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The class name goes first so that CREATOR can choose the subclass. Subclasses append
		// their own fields after these.
		dest.writeString(clazz);
		dest.writeString(title);
		dest.writeString(id);
		dest.writeString(parentId);
		dest.writeString(upnpClass);
		dest.writeString(Boolean.toString(restricted));
		dest.writeBundle(properties);
		dest.writeString(imageUrl);
		dest.writeTypedList(res);
	}

	public void dumpProperties() {
		System.out.println("Item [" + this + "] properties -");
		System.out.println("id: " + id);
		System.out.println("parentId: " + parentId);
		System.out.println("upnpClass: " + upnpClass);
		System.out.println("title: " + title);
		Iterator<String> it = properties.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			System.out.println(key + "=" + properties.get(key));
		}
	}

	@Override
	public String toString() {
		return "[parentId=" + parentId + ",id=" + id + "]";
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Bundle entries are copied into a HashMap of strings so that they can be written to the
		// stream.
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : properties.keySet()) {
			map.put(key, properties.getString(key));
		}
		out.writeObject(map);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A transient field comes back null after deserialization, so a fresh Bundle has to be
		// built before it is refilled.
		properties = new Bundle();
		HashMap<String, String> map = (HashMap<String, String>) in.readObject();
		for (Map.Entry<String, String> e : map.entrySet()) {
			properties.putString(e.getKey(), e.getValue());
		}
	}
}
