package welrotia.grader;

/**
 * This exception (or something derived from) can be thrown by a test method to
 * signify that the test method should simply be ignored.
 * 
 */

public class IgnoreThisTest extends RuntimeException {
	/**
	 * Kept constant so the serialized form stays stable when the class changes.
	 */
	static final long serialVersionUID = 8099451178726989977L;

	public IgnoreThisTest() {
		super();
	}

	public IgnoreThisTest(String msg) {
		super(msg);
	}
}
