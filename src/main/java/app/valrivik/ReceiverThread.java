/*
 * Runs the handler's receive loop, then its onStopped hook, then disconnects; each failure is
 * logged and swallowed so the later steps still run.
 */
package app.valrivik;

/**
 * Thread that runs ReceiveHandler.receive, then onStopped, then disconnects.
 *
 * @package app.valrivik
 */
class ReceiverThread extends Thread {

    final SmsConnection connection;

    private final ReceiveHandler handler;

    ReceiverThread(SmsConnection connection, ReceiveHandler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    public void run() {
        try {
            this.handler.receive();
        } catch (Throwable e) {
            SmsConnection.getLog().error(null, e);
        }
        try {
            this.handler.onStopped();
        } catch (Throwable e) {
            SmsConnection.getLog().error(null, e);
        }
        this.connection.disconnect();
    }

}
