/*
 * Holds the Empp packet handling shared by the subclasses: dispatch of received commands, the
 * 54-byte login packet, the connect-response read and link keep-alive. connect() runs sendConnect
 * and readConnectResponse on its own thread before the receiver starts. The receive loop then
 * passes every packet to handleCommand, which forwards submit responses and delivers to the
 * subclass.
 */
package app.valrivik;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mivedex.smsapi.MessageListener;

public abstract class EmppProtocolBase extends SmsGatewayClient
{
  private static final Log log = LogFactory.getLog(EmppProtocolBase.class);


  public EmppProtocolBase(MessageListener listener) {
    super(listener);
  }

  /**
   * Unknown ids return false, ending receive(); ACTIVE_TEST_RESP counts only as traffic.
   */
  protected boolean handleCommand(PduReader pdu) {
    switch(pdu.getInt(4)) {
    case EmppCommands.SUBMIT_RESP:
      this.handleSubmitResponse();
      break;
    case EmppCommands.DELIVER:
      this.handleDeliver();
      break;
    case EmppCommands.ACTIVE_TEST:
      this.sendActiveTestResp();
      break;
    case EmppCommands.ACTIVE_TEST_RESP:
      break;
    default:
      return false;
    }

    return true;
  }

  protected final void sendConnect() {
    String timestamp = SmsHelper.timestamp();
    byte[] authenticator = SmsHelper.computeMd5Auth(this.getUsername(), 9, this.getPassword(), timestamp);

    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(0, 54);
      this.sender.putInt(4, EmppCommands.CONNECT);
      this.sender.putInt(8, this.sequence.nextSequence());
      this.sender.putFixedString(12, this.getUsername(), 21);
      this.sender.putFixedBytes(33, authenticator, 16);
      // Unlike the Cmpp login, the version byte comes from getVersion, which EmppClient sets to
      // 32.
      this.sender.putByte(49, this.getVersion());
      this.sender.putInt(50, Integer.parseInt(timestamp));
      this.socket.sendPacket(this.sender, 54);
    }
  }

  protected boolean isSuccessCode(int code) {
    // Login succeeds for status 0 or 20000; SmsGatewayClient.connect uses this to decide whether
    // to start the receiver.
    return code == 0 || code == 20000;
  }

  protected final int readConnectResponse() throws IOException {
    this.reader.reset();

    while(!this.socket.readPacket(this.reader));

    // Reached once readPacket has delivered a whole packet; the status is then read as a 4-byte
    // int at 12.
    if(this.reader.getInt(4) != EmppCommands.CONNECT_RESP) {
      throw new IOException("EMPP:Invalid Command ID");
    } else {
      return this.reader.getInt(12);// status code
    }
  }

  protected final void sendActiveTest() {
    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(4, EmppCommands.ACTIVE_TEST);
      this.sender.putInt(8, this.sequence.nextSequence());
      this.socket.sendPacket(this.sender, 12);
    }
  }

  protected final void sendActiveTestResp() {
    // The reply echoes the sequence id of the ACTIVE_TEST still held in reader.
    int sequenceId = this.reader.getInt(8);

    synchronized (this.sender)
    {
      this.sender.clear();
      this.sender.putInt(4, EmppCommands.ACTIVE_TEST_RESP);
      this.sender.putInt(8, sequenceId);
      this.socket.sendPacket(this.sender, 13);
    }
  }

  protected abstract void handleSubmitResponse();

  protected abstract void handleDeliver();
}
