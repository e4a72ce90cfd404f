/*
 * Holds the Cmpp packet handling shared by the subclasses: dispatch of received commands, the
 * login exchange and link keep-alive. connect() calls sendConnect and then readConnectResponse on
 * the caller's thread before the receiver starts. After that, the receive loop calls handleCommand
 * for each packet. Subclasses supply the status read, submit-response handling and deliver
 * handling.
 */
package app.valrivik;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mivedex.smsapi.MessageListener;

public abstract class CmppProtocolBase extends SmsGatewayClient
{
  private static final Log log = LogFactory.getLog(CmppProtocolBase.class);


  public CmppProtocolBase(MessageListener listener)
  {
    super(listener);
  }
  
  /**
   * Any other id, including CONNECT_RESP and TERMINATE, returns false, which makes receive() stop
   * reading. ACTIVE_TEST_RESP needs no action because receive() already refreshed lastReceiveTime.
   */
  protected boolean handleCommand(PduReader pdu) {
    switch(pdu.getInt(4)) {
    case CmppCommands.SUBMIT_RESP:
      handleSubmitResponse();
      break;
    case CmppCommands.DELIVER:
      handleDeliver();
      break;
    case CmppCommands.ACTIVE_TEST:
      sendActiveTestResp();
      break;
    case CmppCommands.ACTIVE_TEST_RESP:
      break;
    default:
      return false;
    }
    return true;
  }

  protected final void sendConnect() {
    String timestamp = SmsHelper.timestamp();
    // The same timestamp string feeds the authenticator and is sent as an int at 35, so it must
    // parse as a decimal number.
    byte[] authenticator = SmsHelper.computeMd5Auth(this.getUsername(), 9, this.getPassword(), timestamp);
    
    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(0, 39);
      this.sender.putInt(4, CmppCommands.CONNECT);
      this.sender.putInt(8, this.sequence.nextSequence());
      this.sender.putFixedString(12, this.getUsername(), 6);
      this.sender.putFixedBytes(18, authenticator, 16);
      // protocol version is always sent as 32
      this.sender.putByte(34, 32);
      this.sender.putInt(35, Integer.parseInt(timestamp));
      this.socket.sendPacket(this.sender, 39);
    }
  }

  protected final int readConnectResponse() throws IOException {
    this.reader.reset();

    while(!this.socket.readPacket(this.reader));

    // Reached only once readPacket has reported a whole packet; any id other than CONNECT_RESP
    // fails the login.
    if(this.reader.getInt(4) != CmppCommands.CONNECT_RESP) {
      throw new IOException("CMPP:Invalid Command ID");
    } else {
      return this.readStatus();
    }
  }

  /** Read the status field of a just-read CONNECT_RESP. */
  protected abstract int readStatus();

  protected final void sendActiveTest() {
    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(4, CmppCommands.ACTIVE_TEST);
      this.sender.putInt(8, this.sequence.nextSequence());
      this.socket.sendPacket(this.sender, 12);
    }
  }

  protected final void sendActiveTestResp() {
    // Reads the sequence id from reader, so this must run on the receive thread while the
    // ACTIVE_TEST is still there; the reply echoes that id.
    int sequenceId = this.reader.getInt(8);

    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(4, CmppCommands.ACTIVE_TEST_RESP);
      this.sender.putInt(8, sequenceId);
      this.socket.sendPacket(this.sender, 13);
    }
  }

  protected abstract void handleSubmitResponse();

  protected abstract void handleDeliver();
}
