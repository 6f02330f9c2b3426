/*
 * Wraps a throwable from tested code with the name of the thread it came from. The String
 * constructor labels that name as a user thread, and the one-argument form uses the current
 * thread.
 */
package welrotia.grader;

class TestException extends Exception {
	static final long serialVersionUID = -8427327937267064582L;
	private final String threadName;

    public TestException(Throwable cause, Thread thread) {
        super(cause);
        threadName = thread.getName();
    }

    public TestException(Throwable cause, String threadName) {
        super(cause);
        this.threadName = "user thread '" + threadName + "'";
    }

    public TestException(Throwable cause) {
        this(cause, Thread.currentThread());
    }

	public String getThreadName() {
		return threadName;
	}
}
