package app.valrivik;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered reader that decodes MMPP PDUs out of a stream into a fixed-capacity buffer.
 *
 * @package app.valrivik
 */
public final class PduReader {

    private byte[] buffer = new byte[0x40000];

    private int filled = 0;

    /**
     * Reads one PDU; loop until it returns true. The first four bytes are the big-endian
     * total length, which must lie in [12,1024]. Returns false while more bytes are needed.
     */
    public boolean readPdu(InputStream in) throws IOException {
        // Phase 1: fill the 4-byte length header.
        if (filled < 4) {
            int read = in.read(buffer, filled, 4 - filled);
            if (read <= 0)
                throw new EOFException();
            filled += read;
            if (filled < 4)
                return false;
        }
        // Phase 2: read the remainder once the total length is known.
        int total = getInt(0);
        if (total < 12 || total > 0x400)
            throw new IOException("ESME:Message Length is invalid");
        if (filled == total)
            return true;
        if (filled > total)
            throw new IOException("ESME:Message Length is invalid");
        int read = in.read(buffer, filled, total - filled);
        if (read <= 0)
            throw new EOFException();
        filled += read;
        if (filled == total) {
            PacketDump.dump(buffer, filled);
            return true;
        } else {
            return false;
        }
    }

    /** Big-endian 32-bit int at the given offset. */
    public int getInt(int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8
                | buffer[offset + 3] & 0xff;
    }

    public int getUnsignedByte(int offset) {
        return buffer[offset] & 0xff;
    }

    /** Big-endian 16-bit short at the given offset. */
    public int getShort(int offset) {
        return ((buffer[offset] & 0xff) << 8) + (buffer[offset + 1] & 0xff);
    }

    /** Read a fixed-width string field and trim its padding; empty becomes null. */
    public String getString(int offset, int len) {
        String str = new String(buffer, offset, len).trim();
        return (str.length() == 0) ? null : str;
    }

    /** Copy a fixed-width byte range, or null when the length is not positive. */
    public byte[] getBytes(int offset, int len) {
        if (len <= 0)
            return null;
        if (offset < 0 || len > buffer.length - offset)
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + len);
        byte[] bbs = new byte[len];
        System.arraycopy(buffer, offset, bbs, 0, len);
        return bbs;
    }

    /** Clear the buffer and rewind so the next PDU can be read into it. */
    public void reset() {
        for (int i = 0; i < filled; i++)
            buffer[i] = 0;
        filled = 0;
    }
}
