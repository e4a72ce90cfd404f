package app.valrivik;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mivedex.smsapi.SmsMT;
import org.mivedex.smsapi.SmsUtil;

/**
 * Static helpers shared across the SMS client.
 *
 * @package app.valrivik
 */
public class SmsHelper {

    /**
     * Compute the MMPP handshake token: MD5(unid + pad nul bytes + passwd + timestamp).
     * A failure is rethrown as an IOException.
     */
    public static final byte[] computeMd5Auth(String unid, int pad, String passwd, String timestamp) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (unid != null) md.update(unid.getBytes());
            md.update(new byte[pad]);
            if (passwd != null) md.update(passwd.getBytes());
            md.update(timestamp.getBytes());
            return md.digest();
        } catch (Exception e) {
            throw sneakyThrow(new IOException("calc-md5", e));
        }
    }

    /** Current local time as "MMddHHmmss", used by the MMPP handshake. */
    public static final String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
        return sdf.format(new Date());
    }

    public static boolean isEmpty(String text) {
        return (text == null || text.length() == 0);
    }

    /** True when the string is non-null, non-empty, and ASCII decimal digits only. */
    public static boolean isDigits(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        char[] cchs = text.toCharArray();
        for (int i = 0; i < cchs.length; i++) {
            if (cchs[i] < '0' || cchs[i] > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Decode a text payload by its data-coding scheme:
     * 0 = platform default charset, 8 = UCS2 (UTF-16BE), 0x0F = GB18030.
     * Other codings whose bits 2-3 are 0b10 are also read as UTF-16BE.
     */
    public static String decodeText(int coding, byte[] bytes) throws UnsupportedEncodingException {
        if (bytes == null) {
            return null;
        }
        switch (coding) {
        case 15:
            return new String(bytes, "GB18030");
        case 0:
            return new String(bytes);
        case 8:
            return new String(bytes, "UTF-16BE");
        }
        switch (coding & 12) {
        case 8:
            return new String(bytes, "UTF-16BE");
        }
        return new String(bytes);
    }

    /**
     * Split a message into MMPP segments when it exceeds the single-segment limit.
     * Picks ISO8859_1 (limit maxAscii) or UTF-16BE (limit maxUcs2) per SmsUtil.isAscii;
     * in multi-part mode each part leaves room for the 6-byte header (6 ASCII or 3 UCS2 chars).
     * Each segment carries the concatenation UDH 0x05/0x00/0x03; at most 32 parts are allowed.
     */
    public static SmsMT[] splitMessage(String message, int maxAscii, int maxUcs2) {
        if (message == null || maxAscii < 32 || maxUcs2 < 32)
            throw new IllegalArgumentException();
        String charset;
        int dataCoding, maxSingle, headerChars;
        if (SmsUtil.isAscii(message)) {
            charset = "ISO8859_1";
            dataCoding = 0;
            maxSingle = maxAscii;
            headerChars = 6;
        } else {
            charset = "UTF-16BE";
            dataCoding = 8;
            maxSingle = maxUcs2;
            headerChars = 3;
        }
        int messageLength = message.length();
        if (maxSingle >= messageLength) {
            SmsMT mt = new SmsMT();
            mt.setContent(SmsUtil.getBytes(message, charset));
            mt.setDataCoding(dataCoding);
            return new SmsMT[] { mt };
        }
        byte refId = (byte)SmsUtil.rand();
        if (refId == 0) refId = 1;
        int maxPartLength = maxSingle - headerChars;
        int partCount = (messageLength + maxPartLength - 1) / maxPartLength;
        if (partCount > 32) throw new IllegalArgumentException("message too long");
        SmsMT[] result = new SmsMT[partCount];
        int partNo = 0, offset = 0;
        while (offset < messageLength) {
            int len = maxPartLength;
            if (offset + len > messageLength) {
                len = messageLength - offset;
            }
            SmsMT mt = new SmsMT();
            byte[] partContent = SmsUtil.getBytes(message.substring(offset, offset + len), charset);
            byte[] blockContent = new byte[6 + partContent.length];
            blockContent[0] = 5;
            blockContent[1] = 0;
            blockContent[2] = 3;
            blockContent[3] = refId;
            blockContent[4] = (byte)partCount;
            blockContent[5] = (byte)(partNo + 1);
            System.arraycopy(partContent, 0, blockContent, 6, partContent.length);
            mt.setContent(blockContent);
            mt.setEsmClass(64);
            mt.setDataCoding(dataCoding);
            mt.setPacketNumber(partNo + 1);
            mt.setPacketTotal(partCount);
            offset += maxPartLength;
            result[partNo++] = mt;
        }
        return result;
    }

    /** Rethrow a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
