/*
 * Calls the listener's onBindAck with a stored status on its own thread, so the connecting thread
 * does not run the callback; exceptions from it are logged, not rethrown.
 */
package app.valrivik;

import org.mivedex.smsapi.MessageListener;

class BindAckNotifier extends Thread {
    
    final SmsGatewayClient client;
    private final MessageListener listener;
    private final int bindStatus;
    
    BindAckNotifier(SmsGatewayClient client, MessageListener listener, int bindStatus) {
        this.client = client;
        this.listener = listener;
        this.bindStatus = bindStatus;
    }

    public void run() {
        try {
            listener.onBindAck(bindStatus);
        } catch (Exception e) {
            SmsGatewayClient.getLog().error(null, e);
        }
    }
}
