package app.valrivik;

import java.util.ArrayList;
import java.util.HashMap;

import org.mivedex.smsapi.SmsMT;

/**
 * In-flight SMS segments awaiting SubmitResp, keyed by outbound sequence number.
 *
 * @package app.valrivik
 */
public class PendingRequests {

    private HashMap requests = new HashMap();

    /**
     * Throttle: block until the in-flight set drops below limit, with a timeout.
     * Returns true on capacity, false on timeout.
     */
    public boolean waitForCapacity(int limit, long timeout) {
        synchronized (requests) {
            if (requests.size() < limit) {
                return true;
            }
            try {
                if (timeout <= 0)
                    return false;
                requests.wait(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return (requests.size() < limit);
        }
    }

    /** Track an in-flight SMS segment by its sequence number. */
    public void add(int sequence, SmsMT mt) {
        synchronized (requests) {
            requests.put(new Integer(sequence), mt);
        }
    }

    /**
     * Take a segment by sequence number; null if it was not pending.
     * On a hit it frees capacity and wakes a thread blocked in waitForCapacity.
     */
    public SmsMT take(int sequence) {
        synchronized (requests) {
            SmsMT mt = (SmsMT) requests.remove(new Integer(sequence));
            if (mt != null) {
                requests.notify();
            }
            return mt;
        }
    }

    /** Remove and return all in-flight requests, waking every waiter for capacity. */
    public ArrayList takeAll() {
        ArrayList list = new ArrayList();
        synchronized (requests) {
            list.addAll(requests.values());
            requests.clear();
            requests.notifyAll();
        }
        return list;
    }

}
