/*
 * Integer command ids written at offset 4 of each MMPP PDU; every response id is its request id
 * with bit 31 set, so CONNECT 1 pairs with CONNECT_RESP 0x80000001.
 */
package app.valrivik;

/**
 * MMPP command identifiers; responses use the request id with the high bit set.
 *
 * @package app.valrivik
 */
public class CommandId {

    public static final int CONNECT = 1;

    public static final int CONNECT_RESP = 0x80000001;

    public static final int SUBMIT = 4;

    public static final int SUBMIT_RESP = 0x80000004;

    public static final int DELIVER = 5;

    public static final int DELIVER_RESP = 0x80000005;

    public static final int ACTIVE_TEST = 8;

    public static final int ACTIVE_TEST_RESP = 0x80000008;

    public static final int TERMINATE = 2;

    public static final int TERMINATE_RESP = 0x80000002;

    /**
     * The report and MMS ids continue in hex: 0x25, 0x26 and 0x27 are answered by 0x80000025,
     * 0x80000026 and 0x80000027.
     */
    public static final int REPORT = 0x25;

    public static final int REPORT_RESP = 0x80000025;

    public static final int MMS_SUBMIT = 6;

    public static final int MMS_SUBMIT_RESP = 0x80000006;

    public static final int MMS_DELIVER = 7;

    public static final int MMS_DELIVER_RESP = 0x80000007;

    public static final int MMS_REPORT = 0x26;

    public static final int MMS_REPORT_RESP = 0x80000026;

    public static final int MMS_READ_REPLY = 0x27;

    public static final int MMS_READ_REPLY_RESP = 0x80000027;
}
