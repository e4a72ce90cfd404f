/*
 * Calls the listener's onClosed with a given message list on its own thread; SmsGatewayClient
 * passes the requests still pending when it stops. Exceptions from the callback are logged, not
 * rethrown.
 */
package app.valrivik;

import java.util.ArrayList;

import org.mivedex.smsapi.MessageListener;

class ClosedNotifier extends Thread {
    
    final SmsGatewayClient client;
    private final MessageListener listener;
    private final ArrayList receivedMessages;
    
    ClosedNotifier(SmsGatewayClient client, MessageListener listener, ArrayList receivedMessages) {
        this.client = client;
        this.listener = listener;
        this.receivedMessages = receivedMessages;
    }

    public void run() {
        try {
            listener.onClosed(receivedMessages);
        } catch (Exception e) {
            SmsGatewayClient.getLog().error(null, e);
        }
    }
}
