/*
 * Immutable tally of passed and failed tests, both as counts and as summed weights; NONE is the
 * all-zero result.
 */
package welrotia.grader;

class TestResult {
    public final int passed;
    public final int failed;
    public final double passedW;
    public final double failedW;

    public TestResult(int passed, int failed, double passedW, double failedW) {
        this.passed = passed;
        this.passedW = passedW;
        this.failed = failed;
        this.failedW = failedW;
    }

    public static final TestResult NONE = new TestResult(0, 0, 0, 0);
}
