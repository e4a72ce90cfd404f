package app.valrivik;

import java.io.OutputStream;

/**
 * Builds an outbound MMPP PDU into a fixed buffer and writes it to a stream.
 * putX writes big-endian; string/byte fields are fixed-width, zero-padded.
 *
 * @package app.valrivik
 */
public final class PduWriter {

    private byte[] buffer;

    public PduWriter() {
        this.buffer = new byte[0x800];
    }

    public PduWriter(int len) {
        this.buffer = new byte[len];
    }

    /** Store the total big-endian length at offset 0 and write the buffered PDU to the stream. */
    public void writeTo(OutputStream out, int len) {
        try {
            putInt(0, len);
            out.write(buffer, 0, len);
            out.flush();
            PacketDump.dump(buffer, len);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Big-endian 32-bit int at the offset. */
    public void putInt(int offset, int value) {
        for (int i = offset + 3; i >= offset; i--) {
            buffer[i] = (byte)(value & 0xff);
            value >>>= 8;
        }
    }

    /** Big-endian 16-bit short at the offset. */
    public void putShort(int offset, int value) {
        buffer[offset] = (byte)(value >>> 8);
        buffer[offset + 1] = (byte)(value);
    }

    /** Write a string as an unpadded byte field. */
    public void putString(int offset, String str) {
        putBytes(offset, (str != null) ? str.getBytes() : null);
    }

    /** Write a string into a fixed-width field; a non-positive width is a no-op. */
    public void putFixedString(int offset, String str, int len) {
        if (len <= 0) {
            return;
        }
        putFixedBytes(offset, (str != null) ? str.getBytes() : null, len);
    }

    /** Write a byte array at the offset (no-op when null). */
    public void putBytes(int offset, byte[] bbs) {
        if (bbs != null) {
            putFixedBytes(offset, bbs, bbs.length);
        }
    }

    /** Copy up to len bytes into a fixed-width field and zero-pad the remainder. */
    public void putFixedBytes(int offset, byte[] bbs, int len) {
        if (len <= 0) {
            return;
        }
        int i = 0;
        if (bbs != null) {
            i = (bbs.length < len) ? bbs.length : len;
            System.arraycopy(bbs, 0, buffer, offset, i);
        }
        while (i < len) {
            buffer[offset + (i++)] = 0;
        }
    }

    /** Write a single byte at the offset. */
    public void putByte(int offset, int value) {
        buffer[offset] = (byte)(value & 0xff);
    }

    /** Zero len bytes starting at offset. */
    public void clearRange(int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            buffer[i] = 0;
        }
    }

    /**
     * Write value modulo a power of ten as a zero-padded decimal string,
     * e.g. a modulus of 100 gives two digits.
     */
    public void putPaddedNumber(int offset, int value, int modulus) {
        String str = Integer.toString(value % modulus + modulus);
        putString(offset, str.substring(1));
    }

    public void clear() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    /** Rethrow a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
