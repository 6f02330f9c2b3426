package welrotia.grader;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * A class representing a test method of the solution being tested. It is a
 * callable object that executes the method code with a time limit, and then
 * kills the threads it leaves behind. It also keeps track of some important
 * information about the method, like its name, its value and its timeout.
 * 
 */

class TestMethod extends SimpleTestMethod implements Comparable<TestMethod> {
    private final SimpleTestMethod before;
    private final SimpleTestMethod after;
    private final double weight;
    private final long timeout;
    private final ThreadGroup handler;
    private final ExecutorService exec;
    private final String simpleName;
    private final String realName;
    private final ThreadKiller killer;
    private final PrintWriter out;

    /**
     * Holds only the first error. Later errors are dropped.
     */
    private AtomicReference<TestException> error;
    private volatile boolean cancelled;
    /**
     * Nanoseconds; stays -1 until measured.
     */
    volatile long duration = -1L;

    public TestMethod(PrintWriter out, Object target, Method method, double weight, long timeout,
            SimpleTestMethod before, SimpleTestMethod after) {
        super(target, method, method.getName());
        this.out = out;
        error = new AtomicReference<TestException>();
        this.weight = weight;
        // 0 becomes Long.MAX_VALUE milliseconds, which future.get accepts as an effectively
        // unlimited wait.
        this.timeout = timeout == 0 ? Long.MAX_VALUE : timeout;
        assert this.timeout >= 0;
        this.before = before;
        this.after = after;
        simpleName = method.getName();
        realName = method.getDeclaringClass().getName() + "." + simpleName;
        // Threads started by the test inherit this group, so their uncaught exceptions are
        // recorded as this test's error.
        handler = new ThreadGroup(getName()) {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                setError(new TestException(e, t.getName()));
            }
        };
        // One runner per TestMethod. The executor is shut down at the end of call, so call runs
        // once.
        exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // the runner thread belongs to the test's thread group
                return new Thread(handler, r, simpleName + " runner");
            }
        });
        killer = new ThreadKiller(handler);
    }

    @Override
    public int compareTo(TestMethod o) {
        return simpleName.compareTo(o.simpleName);
    }

    public double getWeight() {
        return weight;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getRealName() {
        return realName;
    }

    private void setError(TestException ex) {
        if (ex != null) {
            // we don't want to erase existing information
            error.compareAndSet(null, ex);
        }
    }

    /**
     * The actual code that is running asynchronously. It executes the before
     * method, the test itself and then the after method. It also registers
     * exceptions thrown by any of these, and then waits for the child threads
     * that may still linger around.
     * 
     */

    private class RunningTask implements Runnable {
        long start, end;

        @Override
        public void run() {
            try {
                start = System.nanoTime();
                if (before != null)
                    setError(before.call());
                // Set by call on timeout. A test whose BEFORE overran skips the test and AFTER.
                if (!cancelled)
                    setError(TestMethod.super.call());
                if (after != null && !cancelled)
                    setError(after.call());
                try {
                    // wait for the remaining threads of the group, unless an error occurred
                    while (error.get() == null && killer.waitForSome())
                        Tester.logger.finest(handler.activeCount() + " threads left in " + getName() + "'s group");
                } catch (InterruptedException e) {
                    if (!cancelled)
                        return;
                }
            } finally {
                // Set even on exceptions, so call can compute duration.
                end = System.nanoTime();
            }
        }
    }

    @Override
    public TestException call() {
        // Holds because a timeout of 0 is mapped to Long.MAX_VALUE and GetMethods replaces
        // negatives with 0.
        assert timeout > 0;

        RunningTask runningTask = new RunningTask();
        Future<?> future = null;
        try {
            future = exec.submit(runningTask);
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            duration = System.nanoTime() - runningTask.start;
            setError(new TestException(new welrotia.grader.TimeoutException(duration)));
        } catch (ExecutionException e) {
            Tester.logger.log(Level.SEVERE, "unexpected exception", e);
        } catch (InterruptedException e) {
            Tester.logger.log(Level.SEVERE, "unexpected exception", e);
            Thread.currentThread().interrupt();
        } finally {
            if (future != null) {
                // Only a runner that has finished has end past start.
                if (duration < 0 && runningTask.end > runningTask.start)
                    duration = runningTask.end - runningTask.start;
                // Set before the interrupt, so a runner still going skips the remaining steps.
                cancelled = true;

                // Interrupts the runner thread.
                future.cancel(true);
                Tester.shutdown(exec);

                /*
                 * The threads of the test group may still be running. They are
                 * killed from another thread, outside of the group, since the
                 * runner itself may be stuck. Threads that cannot be killed are
                 * reported.
                 */

                new Thread("Victor, nettoyeur") {
                    @Override
                    public void run() {
                        // ninja kills, each round giving the interrupted threads a moment to
                        // end: a thread stopped on its way out, like the runner, may be in JDK
                        // code whose state every thread shares
                        try {
                            for (int i = 0; i < 1000; ++i)
                                if (killer.terminateAll() == 0
                                        || !killer.waitForSome(1, TimeUnit.MILLISECONDS))
                                    return;
                        } catch (InterruptedException e) {
                            // go on with crazy kills
                        }

                        // crazy kills
                        for (int i = 0; i < 1000; ++i)
                            if (killer.killAll() == 0)
                                return;

                        // At most 10 names; a full array means there may be more.
                        Thread[] remains = new Thread[10];
                        int c = handler.enumerate(remains);
                        if (c == 0)
                            return;
                        StringBuilder sb = new StringBuilder(remains[0].getName());
                        for (int i = 1; i < c; ++i)
                            sb.append(", ").append(remains[i].getName());
                        if (c == 10)
                            sb.append(", ...");
                        out.printf("%sunable to kill thread%s %s in %s%n", Tester.WARNING, c > 1 ? "s" : "", sb,
                                TestMethod.this.getName());
                    }
                }.start();
            }
        }
        // Returns before the cleanup thread finishes. Null means no error was recorded.
        return error.get();
    }
}
