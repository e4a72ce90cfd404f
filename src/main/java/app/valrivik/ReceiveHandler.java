package app.valrivik;

import java.io.IOException;

/**
 * Callback driven by the background receiver thread of {@link SmsConnection}.
 *
 * @package app.valrivik
 */
public interface ReceiveHandler {

    /** Runs on the receiver thread; once it returns or throws, the session ends. */
    void receive() throws IOException;

    /** Invoked after receive ends, before the connection is closed. */
    void onStopped();

}
