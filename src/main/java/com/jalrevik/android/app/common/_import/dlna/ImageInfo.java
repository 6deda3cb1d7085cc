package com.jalrevik.android.app.common._import.dlna;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Recognises the format (JPEG, PNG or GIF) of an image from the start of its stream and reads its pixel size, without decoding
 * the image. Set the stream with {@link #setInput(InputStream)}, then call {@link #check()}; on success
 * {@link #getWidth()} and {@link #getHeight()} hold the size.
 */
public class ImageInfo
{
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a };

    private InputStream in;

    private int width = -1;

    private int height = -1;

    /**
     * Sets the stream to read, positioned at the image's first byte. The stream is not closed.
     *
     * @param in the image stream
     */
    public void setInput(InputStream in)
    {
        this.in = in;
        this.width = -1;
        this.height = -1;
    }

    /**
     * Reads the image header from the stream.
     *
     * @return true if the stream holds a JPEG, PNG or GIF image whose size could be read
     */
    public boolean check()
    {
        try
        {
            int b1 = readByte();
            int b2 = readByte();
            if (b1 == 0xff && b2 == 0xd8)
            {
                return checkJpeg();
            }
            if (b1 == 0x89 && b2 == 'P')
            {
                return checkPng();
            }
            if (b1 == 'G' && b2 == 'I')
            {
                return checkGif();
            }
        }
        catch (IOException e)
        {
            // a truncated or unreadable stream is not a supported image
        }
        return false;
    }

    /**
     * @return the width in pixels found by the last successful {@link #check()}, else -1
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the height in pixels found by the last successful {@link #check()}, else -1
     */
    public int getHeight()
    {
        return height;
    }

    // JPEG: segments after SOI; the first start-of-frame segment (SOF0..SOF15 but DHT, JPG and DAC) holds the size
    private boolean checkJpeg() throws IOException
    {
        while (true)
        {
            int marker = readByte();
            if (marker != 0xff)
            {
                return false;
            }
            while (marker == 0xff)
            {
                // fill bytes
                marker = readByte();
            }
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7))
            {
                // stand-alone markers, no length
                continue;
            }
            if (marker == 0xd9 || marker == 0xda)
            {
                // end of image or start of scan before any frame header
                return false;
            }
            int length = readUnsigned16(true);
            if (length < 2)
            {
                return false;
            }
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc)
            {
                readByte(); // sample precision
                int h = readUnsigned16(true);
                int w = readUnsigned16(true);
                return setResult(w, h);
            }
            skip(length - 2);
        }
    }

    // PNG: signature, then the IHDR chunk (length, type, width, height as 4-byte big-endian numbers)
    private boolean checkPng() throws IOException
    {
        for (int i = 2; i < PNG_SIGNATURE.length; i++)
        {
            if (readByte() != (PNG_SIGNATURE[i] & 0xff))
            {
                return false;
            }
        }
        skip(4); // chunk length
        if (readByte() != 'I' || readByte() != 'H' || readByte() != 'D' || readByte() != 'R')
        {
            return false;
        }
        long w = ((long) readUnsigned16(true) << 16) | readUnsigned16(true);
        long h = ((long) readUnsigned16(true) << 16) | readUnsigned16(true);
        if (w > Integer.MAX_VALUE || h > Integer.MAX_VALUE)
        {
            return false;
        }
        return setResult((int) w, (int) h);
    }

    // GIF: "GIF87a" or "GIF89a", then the logical screen's width and height as 2-byte little-endian numbers
    private boolean checkGif() throws IOException
    {
        if (readByte() != 'F' || readByte() != '8')
        {
            return false;
        }
        int version = readByte();
        if ((version != '7' && version != '9') || readByte() != 'a')
        {
            return false;
        }
        int w = readUnsigned16(false);
        int h = readUnsigned16(false);
        return setResult(w, h);
    }

    private boolean setResult(int width, int height)
    {
        if (width <= 0 || height <= 0)
        {
            return false;
        }
        this.width = width;
        this.height = height;
        return true;
    }

    private int readByte() throws IOException
    {
        int b = in.read();
        if (b < 0)
        {
            throw new EOFException();
        }
        return b;
    }

    private int readUnsigned16(boolean isBigEndian) throws IOException
    {
        int b1 = readByte();
        int b2 = readByte();
        return isBigEndian ? (b1 << 8) | b2 : (b2 << 8) | b1;
    }

    private void skip(int count) throws IOException
    {
        for (int i = 0; i < count; i++)
        {
            readByte();
        }
    }
}
