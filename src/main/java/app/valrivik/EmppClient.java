/*
 * Encodes SUBMIT packets and decodes SUBMIT_RESP and DELIVER packets for the Empp variant, which
 * uses 10-byte message ids, 4-byte result fields and 32-byte destination fields. The receive
 * thread calls the handlers via EmppProtocolBase.handleCommand. submitAndWait calls sendSubmit
 * while holding the sender lock.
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

public class EmppClient extends EmppProtocolBase
{
  private static final Log log = LogFactory.getLog(EmppClient.class);


  public EmppClient(MessageListener listener) {
    super(listener);
    this.setVersion(32);
  }

  protected void handleSubmitResponse() {
    // The result is the 4-byte int at 22, after the 10-byte message id at 12.
    super.handleResponse(true, this.reader.getInt(8), this.reader.getInt(22), this.reader.getBytes(12, 10), null);
  }

  protected void handleDeliver() {
    int sequenceId = this.reader.getInt(8);
    // Byte 89 zero means a mobile-originated message, any other value a delivery report. The
    // listener runs here before the 26-byte reply is sent, which echoes the sequence id and
    // message id with result 0.
    if(this.reader.getUnsignedByte(89) == 0) {
      this.notifySmsMo(this.parseMoMessage());
    } else {
      this.notifySmsDr(this.parseDeliveryReport());
    }

    byte[] messageId = this.reader.getBytes(12, 10);

    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(4, EmppCommands.DELIVER_RESP);
      this.sender.putInt(8, sequenceId);
      this.sender.putBytes(12, messageId);
      this.sender.putInt(22, 0);
      this.socket.sendPacket(this.sender, 26);
    }
  }

  private SmsDR parseDeliveryReport() {
    SmsDR report = new SmsDR();
    // Report fields are read from 91, where parseMoMessage starts content. Receipt is 0 only for
    // the exact status DELIVRD.
    byte[] messageId = this.reader.getBytes(91, 10);
    report.setMessageID(new String(Hex.encodeHex(messageId)));
    report.setStatus(this.reader.getString(101, 7));
    report.setSubmitTime(this.reader.getString(108, 10));
    report.setDoneTime(this.reader.getString(118, 10));
    report.setReceipt("DELIVRD".equals(report.getStatus()) ? 0 : 1);
    report.setErrorCode(report.getReceipt());
    return report;
  }

  private SmsMO parseMoMessage() {
    SmsMO mo = new SmsMO();
    int contentLength = this.reader.getUnsignedByte(90);
    if(contentLength > 0) {
      mo.setContent(this.reader.getBytes(91, contentLength));
    }

    mo.setDataCoding(this.reader.getUnsignedByte(55));
    mo.setDestAddr(this.reader.getString(22, 21));
    mo.setEsmClass(this.reader.getUnsignedByte(54));
    byte[] messageId = this.reader.getBytes(12, 10);
    mo.setMessageID(new String(Hex.encodeHex(messageId)));
    mo.setProtocolID(this.reader.getUnsignedByte(53));
    mo.setServiceCode(this.reader.getString(43, 10));
    mo.setSourceAddr(this.reader.getString(56, 21));
    return mo;
  }

  /**
   * Caller holds the sender monitor. With one destination and 10 content bytes: address at 64..95,
   * length byte at 96, content 97..106, offset 107; source address at 128, service code at 149,
   * protocol id at 214, esm class at 215, and 225 bytes sent.
   */
  protected void sendSubmit(SmsMT mt, int sequenceId) {
    this.sender.clear();
    this.sender.putInt(4, EmppCommands.SUBMIT);
    this.sender.putInt(8, sequenceId);
    this.sender.putByte(22, 1);
    this.sender.putByte(23, 1);
    this.sender.putByte(24, mt.getRegisteredDelivery() <= 0 ? 0 : 1);
    this.sender.putByte(25, mt.getDataCoding());
    ArrayList destAddr = mt.getDestAddr();
    // The destination count is a 4-byte int, unlike the single byte in the Cmpp layout.
    this.sender.putInt(60, destAddr.size());
    int offset = 64;

    for(int index = 0; index < destAddr.size(); ++index) {
      this.sender.putFixedString(offset, (String)destAddr.get(index), 32);
      offset += 32;
    }

    int contentLength = mt.getContent() != null ? mt.getContent().length : 0;
    this.sender.putByte(offset++, contentLength);
    if(contentLength > 0) {
      this.sender.putFixedBytes(offset, mt.getContent(), contentLength);
      offset += contentLength;
    }

    this.sender.putFixedString(offset + 21, mt.getSourceAddr(), 21);
    this.sender.putFixedString(offset + 21 + 21, mt.getServiceCode(), 10);
    this.sender.putByte(offset + 21 + 21 + 1 + 64, mt.getProtocolID());
    this.sender.putByte(offset + 21 + 21 + 1 + 1 + 64, mt.getEsmClass());
    this.socket.sendPacket(this.sender, offset + 118);
  }
}
