package app.valrivik;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mivedex.smsapi.MessageListener;

/**
 * Abstract MMPP session boilerplate: CONNECT handshake, ACTIVE_TEST keepalive,
 * and dispatch of inbound commands to per-command handlers.
 *
 * @package app.valrivik
 */
public abstract class ProtocolSession extends SmsGatewayClient {

    private static final Log log = LogFactory.getLog(ProtocolSession.class);

    protected int lastStatus;

    public ProtocolSession(MessageListener listener) {
        super(listener);
    }

    /**
     * Common dispatch: returns true when this command was handled, false for
     * an unknown command id.
     */
    protected boolean handleCommand(PduReader buffer) {
        int commandId = buffer.getInt(4);
        switch (commandId) {
        case CommandId.SUBMIT_RESP:
            onSubmitResp();
            break;
        case CommandId.DELIVER:
            onDeliver();
            break;
        case CommandId.MMS_SUBMIT_RESP:
            onMmsSubmitResp();
            break;
        case CommandId.REPORT:
            onReport();
            break;
        case CommandId.MMS_DELIVER:
            onMmsDeliver();
            break;
        case CommandId.ACTIVE_TEST:
            sendActiveTestResp();
            break;
        case CommandId.MMS_REPORT:
            onMmsReport();
            break;
        case CommandId.MMS_READ_REPLY:
            onMmsReadReply();
            break;
        case CommandId.ACTIVE_TEST_RESP:
            break;
        default:
            return false;
        }
        return true;
    }

    /** Send CONNECT: MD5(unid + 9 nuls + passwd + timestamp), timestamp as local MMddHHmmss. */
    protected final void sendConnect() {
        String timestamp = SmsHelper.timestamp();
        byte[] auth = SmsHelper.computeMd5Auth(getUsername(), 9, getPassword(), timestamp);
        int unid = Integer.parseInt(getUsername());
        // Fill the lock-protected sender and write it out.
        synchronized (sender) {
            sender.clear();
            sender.putInt(0, 40);
            sender.putInt(4, CommandId.CONNECT);
            sender.putInt(8, sequence.nextSequence());
            sender.putByte(12, getVersion());
            sender.putInt(13, unid);
            sender.putFixedBytes(17, auth, 16);
            sender.putByte(33, getBindMode());
            sender.putInt(34, Integer.parseInt(timestamp));
            sender.putShort(38, getWindowSize());
            socket.sendPacket(sender, 40);
        }
    }

    /**
     * Read the CONNECT_RESP and return its status.
     */
    protected final int readConnectResponse() throws IOException {
        reader.reset();
        // Keep reading until a complete PDU has been buffered.
        while (!socket.readPacket(reader)) {
        }
        if (reader.getInt(4) != CommandId.CONNECT_RESP) {
            throw new IOException("MMPP:Invalid Command ID");
        }
        return getStatus();
    }

    /** Subclass hook: pull the status field from a just-read CONNECT_RESP. */
    protected abstract int getStatus();

    /** Send an ACTIVE_TEST keepalive. */
    protected final void sendActiveTest() {
        synchronized (sender) {
            sender.clear();
            sender.putInt(0, 12);
            sender.putInt(4, CommandId.ACTIVE_TEST);
            sender.putInt(8, sequence.nextSequence());
            socket.sendPacket(sender, 12);
        }
    }

    /** Reply to a server keepalive by echoing its sequence number. */
    protected final void sendActiveTestResp() {
        int sequence = reader.getInt(8);
        synchronized (sender) {
            sender.clear();
            sender.putInt(4, CommandId.ACTIVE_TEST_RESP);
            sender.putInt(8, sequence);
            socket.sendPacket(sender, 16);
        }
    }

    /** Handle a SUBMIT_RESP just read into the reader. */
    protected abstract void onSubmitResp();

    /** Handle an MMS_SUBMIT_RESP just read into the reader. */
    protected abstract void onMmsSubmitResp();

    /** Handle an inbound MO DELIVER just read into the reader. */
    protected abstract void onDeliver();

    /** Handle a REPORT just read into the reader. */
    protected abstract void onReport();

    /** Handle an inbound MMS_DELIVER (an MMS from a phone) just read into the reader. */
    protected abstract void onMmsDeliver();

    /** Handle an MMS_REPORT just read into the reader. */
    protected abstract void onMmsReport();

    /** Handle an MMS_READ_REPLY just read into the reader. */
    protected abstract void onMmsReadReply();
}
