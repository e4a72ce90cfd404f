/*
 * Encodes SUBMIT packets and decodes SUBMIT_RESP and DELIVER packets at fixed byte offsets for the
 * Cmpp variant of the gateway client. The receive thread reaches handleDeliver and
 * handleSubmitResponse through CmppProtocolBase.handleCommand, with the packet already in reader.
 * handleDeliver turns the packet into a mobile-originated message or a delivery report, hands it
 * to the listener, then acknowledges it.
 */
package app.valrivik;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mivedex.smsapi.MessageListener;
import org.mivedex.smsapi.SmsDR;
import org.mivedex.smsapi.SmsMO;
import org.mivedex.smsapi.SmsMT;

public class CmppClient extends CmppProtocolBase
{
  private static final Log log = LogFactory.getLog(CmppClient.class);


  public CmppClient(MessageListener listener)
  {
    super(listener);
    this.setVersion(32);
  }

  /**
   * Caller must hold the sender monitor, as submitAndWait does. With two destinations and 70
   * content bytes, the addresses fill 129..170, the length byte sits at 171, the content fills
   * 172..241, eight cleared bytes fill 242..249, and 250 bytes are sent.
   */
  protected void sendSubmit(SmsMT mt, int sequenceId) {
    this.sender.clear();
    this.sender.putInt(4, CmppCommands.SUBMIT);
    this.sender.putInt(8, sequenceId);
    this.sender.putByte(20, mt.getPacketTotal());
    this.sender.putByte(21, mt.getPacketNumber());
    this.sender.putByte(22, mt.getRegisteredDelivery() <= 0 ? 0 : 1);
    this.sender.putByte(23, mt.getPriority());
    this.sender.putFixedString(24, mt.getServiceCode(), 10);
    // Only when a payer is given are byte 34 set to 3 and the 21-byte field at 35 written;
    // otherwise both keep what clear() left.
    if(!SmsHelper.isEmpty(mt.getPayer())) {
      this.sender.putByte(34, 3);
      this.sender.putFixedString(35, mt.getPayer(), 21);
    }

    this.sender.putByte(56, mt.getProtocolID());
    this.sender.putByte(57, mt.getEsmClass());
    this.sender.putByte(58, mt.getDataCoding());
    this.sender.putFixedString(59, mt.getMessageSource(), 6);
    this.sender.putPaddedNumber(65, mt.getFeeType(), 100);
    this.sender.putPaddedNumber(67, mt.getFeeCode(), 1000000);
    this.sender.putFixedString(73, mt.getValidityPeriod(), 17);
    this.sender.putFixedString(90, mt.getScheduleTime(), 17);
    this.sender.putFixedString(107, mt.getSourceAddr(), 21);
    ArrayList destAddr = mt.getDestAddr();
    this.sender.putByte(128, destAddr.size());
    int offset = 129;

    for(int index = 0; index < destAddr.size(); ++index) {
      this.sender.putFixedString(offset, (String)destAddr.get(index), 21);
      offset += 21;
    }

    // Null content counts as length 0, though validateMessages already rejects empty content
    // before any submit.
    int contentLength = mt.getContent() != null ? mt.getContent().length : 0;
    this.sender.putByte(offset, contentLength);
    ++offset;
    this.sender.putFixedBytes(offset, mt.getContent(), contentLength);
    offset += contentLength;
    this.sender.clearRange(offset, 8);
    offset += 8;
    this.socket.sendPacket(this.sender, offset);
  }

  protected int readStatus() {
    return this.reader.getUnsignedByte(12);
  }

  private SmsDR parseDeliveryReport() {
    SmsDR report = new SmsDR();
    // Report fields start at 77, where parseMoMessage reads content, so they come from the content
    // area; the 8-byte id becomes 16 hex characters.
    byte[] messageId = this.reader.getBytes(77, 8);
    report.setMessageID(new String(Hex.encodeHex(messageId)));
    report.setStatus(this.reader.getString(85, 7));
    report.setSubmitTime(this.reader.getString(92, 10));
    report.setDoneTime(this.reader.getString(102, 10));
    // Receipt is 0 only for the exact status text DELIVRD, otherwise 1, and the error code copies
    // it.
    report.setReceipt("DELIVRD".equals(report.getStatus()) ? 0 : 1);
    report.setErrorCode(report.getReceipt());
    return report;
  }

  private SmsMO parseMoMessage() {
    SmsMO mo = new SmsMO();
    int contentLength = this.reader.getUnsignedByte(76);
    if(contentLength > 0) {
      mo.setContent(this.reader.getBytes(77, contentLength));
    }

    mo.setDataCoding(this.reader.getUnsignedByte(53));
    mo.setDestAddr(this.reader.getString(20, 21));
    mo.setEsmClass(this.reader.getUnsignedByte(52));
    byte[] messageId = this.reader.getBytes(12, 8);
    mo.setMessageID(new String(Hex.encodeHex(messageId)));
    mo.setProtocolID(this.reader.getUnsignedByte(51));
    mo.setServiceCode(this.reader.getString(41, 10));
    mo.setSourceAddr(this.reader.getString(54, 21));
    return mo;
  }

  protected void handleDeliver() {
    int sequenceId = this.reader.getInt(8);
    // Byte 75 selects the kind: 0 means a mobile-originated message, any other value a delivery
    // report. The listener runs on this thread before the reply is sent.
    if(this.reader.getUnsignedByte(75) == 0) {
      this.notifySmsMo(this.parseMoMessage());
    } else {
      this.notifySmsDr(this.parseDeliveryReport());
    }

    byte[] messageId = this.reader.getBytes(12, 8);

    // The writer is shared with submitting threads, so the 21-byte reply is built under its lock;
    // it echoes the sequence id and message id with result 0.
    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(4, CmppCommands.DELIVER_RESP);
      this.sender.putInt(8, sequenceId);
      this.sender.putBytes(12, messageId);
      this.sender.putByte(20, 0);
      this.socket.sendPacket(this.sender, 21);
    }
  }

  protected void handleSubmitResponse() {
    super.handleResponse(true, this.reader.getInt(8), this.reader.getUnsignedByte(20), this.reader.getBytes(12, 8), null);
  }
}
