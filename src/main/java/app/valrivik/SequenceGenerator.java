package app.valrivik;

/**
 * Thread-safe counter issuing MMPP sequence numbers.
 *
 * @package app.valrivik
 */
public class SequenceGenerator {

    private int current = 1;

    private Object lock = new Object();

    /** Return the next sequence number, starting at 1, synchronized on lock. */
    public int nextSequence() {
        synchronized (lock) {
            return (current++);
        }
    }

}
