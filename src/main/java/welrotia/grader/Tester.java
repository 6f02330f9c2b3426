package welrotia.grader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tester object to which a set of test cases and test methods can be
 * submitted.
 * <p/>
 * Each test class, and each test method, must be public.
 */
public class Tester implements Runnable, Callable<Float> {
    /**
     * Package-wide logger for unexpected failures; ThreadKiller also logs through it.
     */
    static final Logger logger = Logger.getLogger("welrotia.grader");
    
    /**
     * Message prefixes. Each is padded to the width of INDENT so that continuation lines line up
     * under the message text.
     */
    static final String
        SUCCESS = "SUCCESS: ",
        FAILURE = "FAILURE: ",
        WARNING = "WARNING: ",
        ERROR =   "ERROR:   ",
        INFO =    "INFO:    ",
        INDENT =  "         ";
    
    static {
        int len = INDENT.length();
        // Checked only when assertions are enabled. If a prefix is changed, all six strings must
        // keep the same length.
        assert SUCCESS.length() == len
            && FAILURE.length() == len
            && WARNING.length() == len
            && ERROR.length() == len
            && INFO.length() == len;
    }
    
    /**
     * One tester per submitted class, in submission order. invokeAll returns its futures in this
     * same order.
     */
    private final ClassTester[] tests;
    /**
     * Feeds getNextResult. Result.POISON is added last, when call finishes, to signal that no more
     * results will come.
     */
    private final BlockingQueue<Result> queue = new LinkedBlockingQueue<Result>();
    /**
     * Concurrent because several class testers add results at the same time when the concurrency
     * level is above 1.
     */
    private final Collection<Result> results = new ConcurrentLinkedQueue<Result>();
    /**
     * Runs the class testers. It starts with one thread and is resized by setConcurrencyLevel; the
     * cast relies on newFixedThreadPool returning a ThreadPoolExecutor.
     */
    private final ThreadPoolExecutor exec = (ThreadPoolExecutor) Executors.newFixedThreadPool(
        1, new Factory("Tester-"));
    /**
     * Every test method is submitted here on its own, so it runs on a worker thread while its
     * class tester blocks on get.
     */
    private final ExecutorService testExec = Executors.newCachedThreadPool(new DaemonFactory("Worker-"));
    /**
     * Makes the tester one-shot, because both executors are shut down at the end of the first
     * call.
     */
    private final AtomicBoolean called = new AtomicBoolean(false);
    private volatile PrintWriter out;
    /**
     * Remembers whether POISON was already taken. Later calls then return null at once instead of
     * blocking on an empty queue.
     */
    private volatile Result currentResult;
    private final double totalPoints;
    
    /**
     * Creates a tester with a set of classes to be graded.
     * A test class must be public and must have a public, no-argument
     * constructor. That is, its class declaration should look like:
     * <p/>
     * <pre>
     * public class Test...
     * {
     *   public Test...(){}
     *   ...
     * }</pre>
     * <p/>
     * Inner classes are not supported.
     * <p/>
     * The {@code Test} constructor must not throw an exception, or the test
     * class will be ignored.
     * <p/>
     * By default, the tester will print information to {@code System.out}.
     * 
     * @param classes the classes to be tested.
     * 
     * @see #setOutputStream(OutputStream)
     * @see #setConcurrencyLevel(int)
     */
    public Tester(Class<?>... classes) {
        // Must be set before the ClassTesters are built, because their constructors already print
        // errors. Those errors always go to System.out, since setOutputStream can only be called
        // afterwards.
        setOutputStream(System.out);
        int len = classes.length;
        tests = new ClassTester[len];
        double total = 0;
        for (int i = 0; i < len; i++) {
            // The test instance is created and its methods are collected here, at Tester
            // construction, not when call runs.
            tests[i] = new ClassTester(classes[i]);
            if (tests[i].total != -1) total += tests[i].total;
        }
        totalPoints = total;
    }
    
    /**
     * Returns a collection containing all the results of {@link #run()}.
     * This call should happen after {@code run()} completes: otherwise, the set
     * returned may be incomplete.
     * 
     * @return all the results in a collection.
     */
    public Collection<Result> getAllResults() {
        return results;
    }
    
    /**
     * Returns a single result for an individual test method.
     * This method is blocking: if no result is currently available, it
     * waits.
     * <p/>
     * If the tester has been completed, and there are no further results
     * available, then {@code null} is returned.
     * 
     * @return a single result.
     * @throws InterruptedException if this thread is interrupted while waiting
     *   for a result.
     */
    public Result getNextResult() throws InterruptedException {
        // Once POISON has been taken, nothing more is queued, so taking again would block forever.
        if (currentResult == Result.POISON) return null;
        currentResult = queue.take();
        if (currentResult == Result.POISON) return null;
        return currentResult;
    }
    
    /**
     * Sink that discards every byte; it is used when setOutputStream receives null.
     */
    private static class DevNull extends OutputStream {
        public void write(byte[] b) {}
        public void write(byte[] b, int offset, int length) {}
        public void write(int b) {}
    }
    
    /**
     * Sets the output stream used for running test cases.
     * Passing a {@code null} stream turns off all messages; this is equivalent
     * to discarding all messages to a ({@code /dev/null}).
     * <p/>
     * Default output stream is {@code System.out}.
     * 
     * @param stream stream to which the test results will be output.
     */
    public void setOutputStream(OutputStream stream) {
        // Real streams get autoflush, so each message appears as soon as it is printed.
        if (stream == null) out = new PrintWriter(new DevNull());
        else out = new PrintWriter(stream, true);
    }
    
    /**
     * Sets a new concurrency level.
     * The level must be a positive integer. Setting a level of 1 guarantees
     * no test classes will run at the same time.
     * <p/>
     * Default concurrency level is 1.
     * 
     * @param level desired concurrency level.
     * @throws IllegalArgumentException if requested level is not a positive integer.
     */
    public synchronized void setConcurrencyLevel(int level) {
        // Core and maximum sizes are set to the same value so the pool keeps exactly level
        // threads. The core size may never exceed the maximum, so a raise widens the maximum first.
        if (level < 1) throw new IllegalArgumentException("concurrency level must be positive");
        if (level > exec.getMaximumPoolSize()) exec.setMaximumPoolSize(level);
        exec.setCorePoolSize(level);
        exec.setMaximumPoolSize(level);
    }
    
    /**
     * Method run after each test class.
     * Default implementation of this method does nothing.
     * It is called in each thread executing a test case.
     * 
     * @param o the current instance under test.
     */
    protected void afterClass(Object o) {}
    
    /**
     * Method run before each test class.
     * Default implementation of this method does nothing.
     * It is called in each thread executing a test case.
     * <p/>
     * Note that {@link TimeoutException}s do not apply to this method.
     * 
     * @param o the current instance under test.
     */
    protected void beforeClass(Object o) {}

    /**
     * The {@link Runnable} version.
     * Information is displayed on the {@linkplain #setOutputStream(OutputStream)
     * current output stream}.
     * <p/>
     * This method discards the return value from {@link #call()}.
     * 
     * @throws IllegalStateException if this tester was already called or run.
     */
    public final void run() {
        // The grade is discarded. The IllegalStateException from a second run still propagates.
        call();
    }

    /**
     * The {@link Callable} version.
     * Information is displayed on the {@linkplain #setOutputStream(OutputStream)
     * current output stream}.
     * <p/>
     * The return value is a correctness rate between 0.0 and 1.0 (inclusive)
     * depending on the test outcome: 0.0 means that all test cases failed (or
     * all timeouts executed), and 1.0 means there were no failures (and no
     * timeouts).
     * <p/>
     * {@linkplain IgnoreThisTest Ignored test cases} are not taken into account.
     * 
     * @return the weighted ratio of tests passed / total tests executed.
     * @throws IllegalStateException if this tester was already called or run.
     */
    public Float call() {
        // getAndSet makes the check atomic, so only the first of several concurrent callers
        // proceeds.
        if (called.getAndSet(true))
            throw new IllegalStateException("this tester has already been run");
        
        double wp = 0, wf = 0;
        int p = 0, f = 0;
        
        List<Future<TestResult>> done;
        try {
            // Blocks until every class tester finishes. ClassTester.call catches its own failures,
            // so get normally returns a TestResult.
            done = exec.invokeAll(Arrays.asList(tests));
            
            for (Future<TestResult> next : done) {
                TestResult r = next.get();
                p += r.passed;
                f += r.failed;
                wp += r.passedW;
                wf += r.failedW;
            }
            
            // "tests" is plural only when p > 1, so 0 passes prints "0 test passed".
            out.printf("%s%d test%s passed; %d failed%n", INFO, p, (p > 1 ? "s" : ""), f);
            
            // These shortcuts go by counts, not weights: no failures gives exactly 1.0 and no
            // passes exactly 0.0. Ignored methods count in neither. The finally block still runs
            // before either return.
            if (f == 0) return 1.0f;
            if (p == 0) return 0.0f;
        }
        catch (RejectedExecutionException ree) {
            logger.log(Level.SEVERE, "unexpected exception", ree);
        }
        catch (ExecutionException ee) {
            logger.log(Level.SEVERE, "unexpected exception", ee.getCause());
        }
        catch (InterruptedException ie) {
            logger.log(Level.SEVERE, "unexpected interruption", ie);
            Thread.currentThread().interrupt();
        }
        finally {
            // Runs on every exit path, early returns included. The pools are stopped first, then
            // POISON releases readers of getNextResult, then this thread waits for both pools to
            // drain.
            shutdown(exec);
            shutdown(testExec);
            out.flush();
            // Added only after every class tester is done, so POISON is always the last element a
            // reader sees.
            queue.add(Result.POISON);
            try {
                // Long.MAX_VALUE days means the wait has no practical limit.
                exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                testExec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Weighted pass ratio: for example, wp = 3 and wf = 1 give 0.75. It is reached when there
        // are both passes and failures, or after one of the exceptions above.
        return (float) (wp / (wp + wf));
    }
    
    /**
     * Returns the maximum number of points this tester can award.
     * The total is the sum of each test class's {@link Test#val() val()}.
     * 
     * @return the total number of points for this test.
     */
    public double getTotalPoints() {
        return totalPoints;
    }
    
    /**
     * Runs shutdown inside doPrivileged, so under a security manager the permission check stops at
     * this frame and does not involve the test code on the stack.
     */
    static void shutdown(final ExecutorService exec) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                exec.shutdown();
                return null;
            }
        });
    }
    
    /**
     * Result of the execution of an individual test method.
     */
    public static class Result {
        /**
         * Number of nanoseconds taken to run this test.
         * A negative value means the duration is unknown.
         */
        public final long duration;
        
        /**
         * The current object under test.
         */
        public final Object target;
        
        /**
         * The value returned by this test.
         * You should consult {@link #error} first to determine if an error
         * occurred.
         */
        public final Object returned;
        
        /**
         * The name of the method tested.
         * This may differ from the name of the actual method that failed.
         */
        public final String name;
        
        /**
         * The error thrown by this test while running.
         * It is {@code null} if the test passed.
         */
        public final Throwable error;
        
        /**
         * Compared only by identity and never handed to callers of getNextResult. Its null target
         * would make toString throw.
         */
        static Result POISON = new Result(null, null, null, null, 0);
        
        private Result(String name, Object target, Object returned, Throwable error, long duration) {
            this.name = name;
            this.target = target;
            this.returned = returned;
            this.error = error;
            this.duration = duration;
        }
        
        /**
         * Boxed primitives are printed by value. Any other object is printed by class name only,
         * so the returned object's own toString is never called.
         */
        private String returnedAsString() {
            if (returned == null) return "null";
            Class<?> clazz = returned.getClass();
            if (clazz == Boolean.class 
                || clazz == Character.class
                || clazz == Byte.class
                || clazz == Short.class
                || clazz == Integer.class
                || clazz == Long.class
                || clazz == Float.class
                || clazz == Double.class)
                return String.valueOf(returned);
            return "instance of " + clazz.getName();
        }
        
        @Override
        public String toString() {
            // target must not be null. The duration is printed in raw nanoseconds, or "?" when it
            // is negative.
            return "[" + name + " on an instance of " + target.getClass().getName() + ", "
                   + (error == null ? returnedAsString() : error.getClass().getName()) + ", "
                   + (duration < 0 ? "?" : String.valueOf(duration)) + "]";
        }
    }
    
    /**
     * Grades one test class. It builds a single instance and runs that class's methods one after
     * another on testExec.
     */
    private class ClassTester implements Callable<TestResult> {
        private final Class<?> clazz;
        private final Constructor<?> cons;
        private final TestMethod[] methods;
        private final Object instance;
        public final double total;
        
        public ClassTester(Class<?> clazz) {
            Test test = clazz.getAnnotation(Test.class);
            if (test == null) total = -1.0;
            else total = test.val();
            this.clazz = clazz;
            cons = getConstructor();
            instance = cons == null ? null : makeInstance();
            methods = instance == null ? null : getMethods();
        }
        
        public TestResult call() {
            TestException ex = null;
            try {
                // The hook runs before the instance check, so it is called with null when the
                // class could not be instantiated.
                beforeClass(instance);
            }
            catch (Throwable e) {
                ex = new TestException(e);
            }
            if (ex != null) {
                out.println(ExInfo.failure(ex, "beforeClass hook", "beforeClass hook", clazz.getName()));
                // A failing hook skips every method and afterClass. The class then counts zero
                // passes and zero failures.
                return TestResult.NONE;
            }
            
            if (instance == null) return TestResult.NONE;

            String className = clazz.getName();
            double wp = 0, wf = 0;
            int p = 0, f = 0;
            
            try {
                // Methods run in sorted order. Each one is submitted and awaited before the next,
                // so methods of one class never overlap.
                for (TestMethod method : methods) {
                    double w = method.getWeight();
                    // A null result means the method passed.
                    TestException te = testExec.submit(method).get();
                    if (te == null) {
                        wp += w;
                        p++;
                        out.println(ExInfo.success(className + "." + method.getName(), method.duration));
                    }
                    else if (te.getCause() instanceof IgnoreThisTest) {
                        String s = te.getCause().getMessage();
                        if (s == null || s.isEmpty()) s = ".";
                        else s = ": " + s;
                        out.printf("%s%s ignored%s%n", INFO, method.getName(), s);
                        // An ignored method adds no weight, no count and no Result.
                        continue;
                    }
                    else {
                        wf += w;
                        f++;
                        out.println(ExInfo.failure(te, method.getRealName(), method.getName(), className));
                    }
                    // The same Result object is kept for getAllResults and queued for
                    // getNextResult.
                    Result r = new Result(method.getName(), instance, method.returnedValue,
                        te == null ? null : te.getCause(), method.duration);
                    results.add(r);
                    queue.add(r);
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and stops running further methods; afterClass still
                // runs below.
                Thread.currentThread().interrupt();
            }
            catch (RejectedExecutionException e) {
                // remaining test methods are skipped
            }
            catch (ExecutionException e) {
                logger.log(Level.SEVERE, "unexpected exception", e.getCause());
            }
            
            ex = null;
            try {
                afterClass(instance);
            }
            catch (Throwable e) {
                ex = new TestException(e);
            }
            if (ex != null) out.println(ExInfo.failure(ex, "afterClass hook", "afterClass hook", clazz.getName()));
            
            // scale weights so that they add up to the class's value; a class with no graded test
            // has nothing to scale
            if (total != -1 && wp + wf > 0) {
                // Rescales so that wp + wf equals the class value. For example, val 10 with method
                // weights 2 (passed) and 3 (failed) gives fact = 2, wp = 4 and wf = 6.
                double fact = total / (wp + wf);
                wp *= fact;
                wf *=fact;
            }
            return new TestResult(p, f, wp, wf);
        }
        
        private Constructor<?> getConstructor() {
            try {
                // Any failure of the lookup is reported as a missing no-argument constructor.
                return AccessController.doPrivileged(new GetConstructor(clazz));
            }
            catch (PrivilegedActionException e) {
                Throwable t = e.getCause();
                assert t instanceof NoSuchMethodException;
                out.printf("%sclass '%s' does not have a NO-ARGUMENT constructor%n", ERROR, clazz.getName());
                return null;
            }
        }
        
        private Object makeInstance() {
            assert instance == null;
            Object res = null;
            try {
                // Exceptions from the constructor or static initialiser are reported and leave res
                // null, so the class is skipped.
                res = cons.newInstance();
            }
            catch (IllegalAccessException iae) {
                // The constructor is assumed to be accessible, so an access failure is raised as
                // an AssertionError, not reported as a test error.
                throw new AssertionError("unexpected IllegalAccessException");
            }
            catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t == null) t = e;
                out.println(ExInfo.error(clazz, t, "<init>"));
            }
            catch (InstantiationException e) {
                out.printf("%sclass '%s' cannot be abstract%n", ERROR, clazz.getName());
            }
            catch (ExceptionInInitializerError e) {
                Throwable t = e.getCause();
                if (t == null) t = e;
                out.println(ExInfo.error(clazz, t, "<clinit>"));
            }
            return res;
        }
        
        private TestMethod[] getMethods() {
            TestMethod[] res = AccessController.doPrivileged(new GetMethods(instance, out));
            // Sorting fixes the run order and relies on TestMethod's natural ordering.
            Arrays.sort(res);
            return res;
        }
    }
    
    /**
     * Runs the tester.
     * 
     * @param args command-line arguments.
     */
    public static void main(String[] args) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Points printed in the final grade line; the fractional grade is scaled by this value.
        int total = 100;
        int concurrency = 1;
        String results = "testResults.txt";
        
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-")) {
                if (arg.equalsIgnoreCase("-resultsFile")) {
                    i++;
                    if (i == args.length) {
                        System.err.println("-resultsFile requires a parameter");
                        return;
                    }
                    results = args[i];
                    continue;
                }
                if (arg.equalsIgnoreCase("-total")) {
                    i++;
                    if (i == args.length) {
                        System.err.println("-total requires a parameter");
                        return;
                    }
                    try {
                        total = Integer.parseInt(args[i]);
                    }
                    catch (NumberFormatException e) {
                        System.err.println("invalid integer value: " + args[i]);
                        return;
                    }
                    if (total <= 0) {
                        System.err.println("Value must be greater than 0: " + args[i]);
                        return;
                    }
                    continue;
                }
                if (arg.equalsIgnoreCase("-concur")) {
                    i++;
                    if (i == args.length) {
                        System.err.println("-concur requires a parameter");
                        return;
                    }
                    try {
                        concurrency = Integer.parseInt(args[i]);
                    }
                    catch (NumberFormatException e) {
                        System.err.println("invalid integer value: " + args[i]);
                        return;
                    }
                    if (concurrency < 0) {
                        System.err.println("Value must not be negative: " + args[i]);
                        return;
                    }
                    if (concurrency == 0) {
                        // A value of 0 means one thread per available processor.
                        concurrency = Runtime.getRuntime().availableProcessors();
                    }
                    continue;
                }
                
                System.err.printf("unknown switch: %s; aborting%n", arg);
                return;
            }
            
            // must be a classname
            try {
                // Initialises the class, so its static initialiser runs while the arguments are
                // being parsed.
                Class<?> clazz = Class.forName(arg, true, loader);
                classes.add(clazz);
            }
            catch (ClassNotFoundException e) {
                System.err.printf("class '%s' not found; aborting%n", arg);
                return;
            }
        }
        
        try {
            // The file is opened before any test runs, so a path that cannot be written aborts the
            // whole run.
            OutputStream out = new FileOutputStream(results);
            Tester grader = new Tester(classes.toArray(new Class<?>[classes.size()]));
            grader.setConcurrencyLevel(concurrency);
            // Set after the constructor: errors found while preparing classes go to System.out,
            // not to the results file.
            grader.setOutputStream(out);
            float grade = grader.call();
            out.flush();
            PrintWriter pw = new PrintWriter(out);
            // For example, a grade of 0.75 with total 100 prints "Grade: 75 / 100".
            pw.printf("Grade: %.0f / %d%n", grade * total, total);
            pw.close();
            // Ends the JVM even if threads started by tested code are still running.
            System.exit(0);
        }
        catch (IOException e) {
            System.err.printf("cannot write test results: %s%n", e.getMessage());
            return;
        }
    }
}
