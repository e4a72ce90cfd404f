package app.valrivik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP socket, reader/writer, and background receiver thread shared by MMPP sessions.
 *
 * @package app.valrivik
 */
public class SmsConnection {

    protected Socket socket;

    protected OutputStream output;

    protected InputStream input;

    protected boolean connected;

    protected Thread receiver;

    /** Write the caller-built PDU to the stream. */
    public void sendPacket(PduWriter sender, int len) {
        sender.writeTo(output, len);
    }

    /** Return true once a full PDU has been buffered into the reader. */
    public boolean readPacket(PduReader reader) throws IOException {
        return reader.readPdu(input);
    }

    /** True only while marked connected and a receiver thread is set. */
    public synchronized boolean isConnected() {
        // Both must hold for the session to count as active.
        return (this.connected && this.receiver != null);
    }

    /** Close the streams and socket and clear the connected state. */
    public synchronized void disconnect() {
        closeStreams();
        this.connected = false;
        this.receiver = null;
    }

    /** Tear down all streams and the socket, ignoring per-stream errors. */
    private void closeStreams() {
        try {
            input.close();
        } catch (Throwable e) {
        }
        input = null;
        try {
            output.close();
        } catch (Throwable e) {
        }
        output = null;
        try {
            socket.close();
        } catch (Throwable e) {
        }
        socket = null;
    }

    /**
     * Open the TCP connection to host:port with the given read timeout.
     */
    protected void connect(String host, int port, int timeout) throws IOException {
        this.socket = new Socket();
        InetSocketAddress addr = new InetSocketAddress(host, port);
        this.socket.setSoTimeout(timeout);
        this.socket.setReuseAddress(true);
        this.socket.connect(addr, 20000);
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
    }

    /**
     * Mark the connection as active and start the background receiver thread running the handler.
     */
    protected synchronized void startReceiver(ReceiveHandler handler) {
        this.connected = true;
        this.receiver = new ReceiverThread(this, handler);
        this.receiver.start();
    }

    /**
     * Stop the background receiver thread: clear the connected state so its loop ends at the next
     * read timeout, interrupt, wait up to timeout for it to join, and if it is still alive stop it
     * and tear down the socket.
     */
    protected void stopReceiver(long timeout) {
        Thread receiver = this.receiver;
        if (receiver == null) {
            return;
        }
        synchronized (this) {
            this.connected = false;
        }
        try {
            receiver.interrupt();
        } catch (Throwable e) {
        }
        try {
            if (timeout > 0) receiver.join(timeout);
        } catch (Throwable e) {
        }
        try {
            if (!receiver.isAlive()) {
                return;
            }
            receiver.stop();
        } catch (Throwable e) {
        }
        // Give up and clean up anyway.
        disconnect();
    }

    private static final Log log = LogFactory.getLog(SmsConnection.class);

    static Log getLog() {
        return log;
    }
}
