package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The outgoing queue of a session (ChatConnection.queue): the senders append
 * chunks, the session's worker thread writes them to the stream.
 * A sender appends a command and its parameters under synchronized (queue);
 * the worker flushes under the same lock, so a command never leaves half sent.
 */
public final class ByteBuffer {
    /** Bytes appended and not yet written; the worker counts them as traffic. */
    public int pendingBytes;

    private final ByteArrayOutputStream buffer;

    public ByteBuffer() {
        buffer = new ByteArrayOutputStream();
        pendingBytes = 0;
    }

    /**
     * Appends one chunk.
     *
     * @param tv the chunk
     */
    public final synchronized void writeSource(TypedValue tv) {
        byte[] bytes = tv.toBytes();
        if (bytes == null) // a string that could not be encoded
            return;
        buffer.write(bytes, 0, bytes.length);
        pendingBytes += bytes.length;
    }

    /**
     * Writes the buffered bytes to the stream and empties the buffer. The bytes
     * are dropped even if the write fails: the stream is dead then, and a new
     * session starts from an empty queue.
     *
     * @param out the session's output stream
     * @throws IOException if the write fails
     */
    public final synchronized void flushTo(OutputStream out) throws IOException {
        if (pendingBytes == 0)
            return;
        byte[] bytes = buffer.toByteArray();
        clear();
        out.write(bytes);
    }

    /** Drops the buffered bytes (what was queued for a connection that is gone). */
    public final synchronized void clear() {
        buffer.reset();
        pendingBytes = 0;
    }
}
