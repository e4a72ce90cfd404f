/*
 * Command ids written at header offset 4; each response id is its request id with bit 31 set, e.g.
 * ACTIVE_TEST_RESP -2147483640 equals 0x80000008.
 */
package app.valrivik;

public class EmppCommands
{
  public static final int CONNECT = 1;
  public static final int CONNECT_RESP = -2147483647;
  public static final int TERMINATE = 2;
  public static final int TERMINATE_RESP = -2147483646;
  public static final int SUBMIT = 4;
  public static final int SUBMIT_RESP = -2147483644;
  public static final int DELIVER = 5;
  public static final int DELIVER_RESP = -2147483643;
  public static final int ACTIVE_TEST = 8;
  public static final int ACTIVE_TEST_RESP = -2147483640;
}
