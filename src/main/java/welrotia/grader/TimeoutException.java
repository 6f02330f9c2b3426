package welrotia.grader;

/**
 * Exception thrown when a test case times out (takes too long).
 */
public class TimeoutException extends Exception {
    static final long serialVersionUID = -8585635899465395589L;
    
    public TimeoutException(long timeout) {
        // timeout is in nanoseconds, so 1,500,000 is reported as 2 milliseconds.
        super("timed out after " + Math.round(timeout / 1e6) + " milliseconds");
    }
}
