package com.jalrevik.android.app.service.net.http.streaming.entity;

import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.FileContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.entity.ProducingNHttpEntity;

import java.io.FileInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An entity holding a byte range of a complete file (one that is not growing any more): the length bytes from
 * startByte on. The non-blocking server sends it through {@link #produceContent(ContentEncoder, IOControl)}, straight
 * from the file channel where the encoder allows it.
 */
public final class RangeCompleteFileEntity extends AbstractHttpEntity implements ProducingNHttpEntity {

    private static final int BUFFER_SIZE = 8192;

    private final int id;

    private final File file;

    private final long startByte;

    private final long length;

    private FileChannel fileChannel;

    /**
     * The number of bytes of the range sent so far.
     */
    private long sentBytes;

    /**
     * @param id int the id of the streaming request, for the log
     * @param file File the file
     * @param mimeType String the content type, may be null
     * @param startByte long the first byte of the range
     * @param length long the number of bytes of the range
     */
    public RangeCompleteFileEntity(final int id, final File file, final String mimeType, final long startByte, final long length) {
        super();
        this.id = id;
        this.file = file;
        this.startByte = startByte;
        this.length = length;
        if (mimeType != null) {
            setContentType(mimeType);
        }
    }

    /**
     * Produces the next fragment of the range; completes the encoder once the whole range is sent.
     *
     * @param encoder {@link ContentEncoder} Content encoder
     * @param ioCtrl {@link IOControl} Reactor control object for the event
     * @throws IOException if the file can not be read, or is shorter than the range
     */
    @Override
    public void produceContent(final ContentEncoder encoder, final IOControl ioCtrl) throws IOException {
        if (fileChannel == null) {
            fileChannel = new RandomAccessFile(file, "r").getChannel();
            if (fileChannel.size() < startByte + length) {
                throw new IOException("File " + file + " (" + fileChannel.size() + " bytes) does not hold the range " + startByte + "-" + (startByte + length - 1));
            }
        }
        long remainingBytes = length - sentBytes;
        if (remainingBytes > 0) {
            if (encoder instanceof FileContentEncoder) {
                sentBytes += ((FileContentEncoder) encoder).transfer(fileChannel, startByte + sentBytes, remainingBytes);
            } else {
                ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(remainingBytes, BUFFER_SIZE));
                fileChannel.read(buffer, startByte + sentBytes);
                buffer.flip();
                sentBytes += encoder.write(buffer);
            }
        }
        if (sentBytes >= length) {
            Log.d("Jalrevik-Streaming", "RangeCompleteFileEntity.produceContent [" + id + "] - all bytes sent, file: " + file + ", range: " + startByte + "-" + (startByte + length - 1));
            encoder.complete();
            finish();
        }
    }

    /**
     * Invoked when the entity is finished with: closes the file.
     */
    @Override
    public void finish() throws IOException {
        if (fileChannel != null) {
            fileChannel.close();
        }
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * Returns a new stream of the range's bytes.
     */
    @Override
    public InputStream getContent() throws IOException {
        final FileInputStream in = new FileInputStream(file);
        in.getChannel().position(startByte);
        return new FilterInputStream(in) {
            private long remaining = length;

            @Override
            public int read() throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                int b = super.read();
                if (b >= 0) {
                    remaining--;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (remaining <= 0) {
                    return -1;
                }
                int count = super.read(b, off, (int) Math.min(len, remaining));
                if (count > 0) {
                    remaining -= count;
                }
                return count;
            }
        };
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        InputStream in = getContent();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                outstream.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return "[id=" + id + ",file=" + file + ",startByte=" + startByte + ",length=" + length + ",sentBytes=" + sentBytes + "]";
    }
}
