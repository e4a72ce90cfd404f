/*
 * Prints raw PDU bytes to standard output as rows of hex plus printable ASCII, but only when the
 * smsapi.debug system property parses as true.
 */
package app.valrivik;

/**
 * Hex dump for debugging raw MMPP PDUs; gated by system property smsapi.debug.
 *
 * @package app.valrivik
 */
public class PacketDump {

    public static boolean debug = true;

    static {
        String val = System.getProperty("smsapi.debug", "false");
        // Any value other than "true" (case ignored) gives false, so the initial true never
        // survives class loading.
        debug = new Boolean(val);
    }

    /**
     * Dump the first len bytes as a hex + ASCII table, sixteen bytes per row;
     * does nothing when debug is off.
     */
    public static void dump(byte[] bbs, int len) {
        if (!debug) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        char[] chs = null;
        int sn = -1;
        for (int i = 0; i < len; i++) {
            sn = i % 16;
            if (sn == 0) {
                String tmp = Integer.toHexString(i);
                // Left-pads the row's start offset to six hex digits, e.g. offset 16 becomes
                // 000010.
                sb.append(new StringBuffer("000000".substring(tmp.length())).append(tmp).toString());
                sb.append("  ");
                chs = new char[16];
            }
            int ich = bbs[i] & 0xff;
            if (ich < 0x20) {
                chs[sn] = '.';
            } else if (ich > 0x7e) {
                chs[sn] = '.';
            } else {
                chs[sn] = (char) ich;
            }
            String tmph = Integer.toHexString(ich);
            if (tmph.length() == 1) {
                sb.append('0');
            }
            sb.append(tmph).append(' ');
            if (sn == 7) {
                sb.append("- ");
            }
            if (sn == 15) {
                sb.append(' ').append(new String(chs));
                sb.append("\r\n");
                // Resetting sn to -1 marks the row as finished so the tail step below skips it.
                sn = -1;
            }
        }
        if (sn >= 0) {
            // A full row is 77 chars (6 offset, 2 spaces, 48 hex, 2 dash, 1 space, 16 ASCII,
            // CRLF), so pos-18 is the ASCII column of the last row; for len 20, padding reaches
            // 136.
            int pos = 77 * ((len + 15) / 16);
            for (int i = sb.length(); i < pos - 18; i++) {
                sb.append(' ');
            }
            sb.append(new String(chs, 0, sn + 1));
            sb.append("\r\n");
        }
        String msg = sb.toString();
        System.out.println(msg);
    }

}
