package welrotia.grader;

/**
 * Static message builders only; instantiation is refused even through reflection.
 */
class ExInfo {
    private ExInfo() {
        throw new AssertionError("class cannot be instantiated");
    }

    /**
     * Builds a message for a successful execution.
     * 
     * @param name
     *            the full name of the executed method.
     * @param duration
     *            the duration of the execution, in nanoseconds.
     */

    public static String success(String name, long duration) {
        // Duration is in nanoseconds. 2500000000 gives "2.500 seconds" and 1500000000 gives "1.500
        // second". 2500000 gives "2.5 milliseconds".
        if (duration >= 2000000000)
            return String.format("%s%s completed in %.3f seconds", Tester.SUCCESS, name, duration / 1e9);
        if (duration >= 1000000000)
            return String.format("%s%s completed in %.3f second", Tester.SUCCESS, name, duration / 1e9);
        return String.format("%s%s completed in %.1f milliseconds", Tester.SUCCESS, name, duration / 1e6);
    }

    /**
     * Builds a message for an execution failing because the tested code failed.
     * 
     * @param ex
     *            the thrown exception or error.
     * @param fullName
     *            the prefix identifying the tested code in stack traces.
     * @param method
     *            the name of the test method.
     * @param cls
     *            the name of the base class of the excecuted test method.
     */

    public static String failure(TestException ex, String fullName, String method, String cls) {
        // Uses the cause and thread recorded in the TestException, not the thread building the
        // message.
        return makeString(Tester.FAILURE, ex.getCause(), ex.getThreadName(), cls, fullName, method);
    }

    /**
     * Builds a message for an error in the test or in the framework.
     * 
     * @param cls
     *            the class defining the test method.
     * @param ex
     *            the exception thrown by the test method.
     * @param method
     *            the name of the test method.
     */

    public static String error(Class<?> cls, Throwable ex, String method) {
        // The location is the test method itself, so the printed trace runs up to the test
        // method's own frame.
        return makeString(Tester.ERROR, ex, Thread.currentThread().getName(), cls.getName(),
                cls.getName() + "." + method, method);
    }

    /**
     * Builds an information string about an exception thrown by some
     * "bytecode".
     * 
     * @param prefix
     *            the fixed header of the result message.
     * @param ex
     *            the exception thrown (never <code>null</code>).
     * @param threadName
     *            the name of the thread in which the exception was thrown.
     * @param cls
     *            the name of the class shown in the message; if
     *            <code>null</code>, no stack trace is shown.
     * @param loc
     *            the prefix identifying the tested code in stack traces.
     * @param method
     *            the name of the tested method.
     */

    private static String makeString(String prefix, Throwable ex, String threadName, String cls, String loc,
            String method) {
        // Only checked when assertions are enabled.
        assert ex != null;
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(cls).append(".").append(method);
        sb.append(" [").append(threadName).append("] ");
        sb.append(ex.getClass().getName());
        String msg = ex.getMessage();
        if (msg != null)
            sb.append(": ").append(msg);

        // don't trace stack if it is a timeout!
        if (cls == null || ex instanceof TimeoutException)
            return sb.toString();

        // print the stack frames up to the end of the tested code, skipping
        // frames of the assertion libraries

        boolean inregion = false;
        // Frames are innermost first. Frames called from the tested code print, then the tested
        // region. Printing stops at the first frame after it. If no frame matches loc, the whole
        // trace prints.
        for (StackTraceElement e : ex.getStackTrace()) {
            String meth = e.getClassName() + "." + e.getMethodName();
            if (meth.startsWith("org.testng.Assert.") || meth.startsWith("org.junit.Assert."))
                continue;
            if (meth.startsWith(loc))
                inregion = true;
            else if (inregion)
                break;
            sb.append("\n").append(Tester.INDENT).append("at ").append(e);
        }

        // reveal cause

        Throwable cause = ex.getCause();
        // Only one level of cause, shown with its outermost stack frame.
        if (cause != null) {
            sb.append("\n").append(Tester.INDENT).append("caused by ").append(cause.getClass().getName());
            String s = cause.getMessage();
            if (s != null)
                sb.append(": ").append(s);
            StackTraceElement[] stack = cause.getStackTrace();
            if (stack != null && stack.length > 0)
                sb.append(" at ").append(stack[stack.length - 1]);
        }

        return sb.toString();
    }
}
