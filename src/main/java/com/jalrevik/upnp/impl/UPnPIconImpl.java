package com.jalrevik.upnp.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.service.upnp.UPnPIcon;

/**
 * An icon of a hosted device, whose image is read from a URL: a class-path resource of the
 * application or an icon of the device a virtual device stands for.
 */
public class UPnPIconImpl implements UPnPIcon {

	private int depth, width, height;
	private String mimeType;
	private String url;

	public UPnPIconImpl(int depth, int width, int height, String mimeType, URL url) {
		this(depth, width, height, mimeType, url != null ? url.toString() : null);
	}

	public UPnPIconImpl(int depth, int width, int height, String mimeType, String url) {
		this.depth = depth;
		this.width = width;
		this.height = height;
		this.mimeType = mimeType;
		this.url = url;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * -1: the size in bytes is not known before the image is read.
	 */
	@Override
	public int getSize() {
		return -1;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (url == null) {
			throw new IOException("The icon " + mimeType + " " + width + "x" + height + " has no image");
		}
		return new URL(url).openStream();
	}
}
