package welrotia.grader;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * The class <code>BusyWaitChecker</code> allows the tester engine to perform
 * checks on the (virtual) time spent in a given thread in busy-wait.
 * <p>
 * The engine does not measure time directly. Instead, it counts how many times
 * the tested thread was observed to be in the <code>RUNNABLE</code> state.
 * Assuming no other process is impacting (massively) the execution of the JVM,
 * this number can be associated to a virtual time.
 * <p>
 * As a result of the test, {@link #check} returns an instance of
 * {@code Counts}, which provides several counters of how many times the tested
 * thread was observed in different states: <code>WAITING</code>,
 * <code>RUNNABLE</code>, etc. As explained above, only the <code>RUNNABLE</code>
 * counter is of interest.
 * 
 */

public class BusyWaitChecker {
    /**
     * Sampling runs here, off the timer thread, so the single timer thread stays free to fire stop
     * orders. Shut down only when the timer terminates.
     */
    private final ExecutorService exec;
    /**
     * Single-threaded, so the start and stop tasks of one check run in the order they are due.
     */
    private final ScheduledExecutorService timer = new Timer();

    /**
     * Scheduler that rejects work after shutdown and, once terminated, shuts down the sampling
     * pool too.
     */
    private class Timer extends ScheduledThreadPoolExecutor {
        public Timer() {
            super(1, new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    // Surfaces from schedule, so calling check after dispose throws instead of
                    // being silently dropped.
                    throw new IllegalStateException("checker has been terminated");
                }
            });
        }

        @Override
        protected void terminated() {
            super.terminated();
            // The timer terminates only after its pending tasks ran, so every stop order has been
            // issued by now. Checks still sampling can finish.
            exec.shutdown();
        }
    }

    /**
     * <code>Counts</code> is the actual result of the {@link BusyWaitChecker}
     * check. It provides various counters for different thread states during 
     * the check.
     */

    public interface Counts {
        /**
         * Returns the counter associated to the given thread state. Returns a
         * negative number if the counter results are not available.
         * 
         * @param state
         *            the given thread state.
         * @return the associated counter or a negative number if the
         *         information is not available.
         */

        long getCount(Thread.State state);
    }

    /**
     * Creates a busy-wait checker.
     */

    public BusyWaitChecker() {
        // Cached pool: each overlapping check gets its own thread, since a Checker occupies its
        // thread for the whole duration.
        exec = Executors.newCachedThreadPool();
    }

    /**
     * Counts how many times the current thread is observed in each state during
     * the given time interval. The observation starts after <code>delay</code>
     * and stops after <code>delay + duration</code>.
     * 
     * @param delay
     *            the length of time to delay before the test starts.
     * @param duration
     *            the length of time of the test.
     * @param unit
     *            the time unit of the <code>delay</code> and <code>duration</code>
     *            parameters.
     * @return the results of the check, as a {@link Counts} object. The method
     *         returns immediately.
     * @throws IllegalArgumentException
     *             if the <code>delay</code> is negative, or if
     *             <code>duration</code> is not positive.
     */

    public final Counts check(long delay, long duration, TimeUnit unit) {
        // The caller observes itself, so it must return and do the work being measured while
        // sampling runs.
        return check(Thread.currentThread(), delay, duration, unit);
    }

    /**
     * Counts how many times the given thread is observed in each state during
     * the given time interval. The observation starts after <code>delay</code>
     * and stops after <code>delay + duration</code>.
     * 
     * @param thread
     *            the thread being tested.
     * @param delay
     *            the length of time to delay before the test starts.
     * @param duration
     *            the length of time of the test.
     * @param unit
     *            the time unit of the <code>delay</code> and <code>duration</code>
     *            parameters.
     * @return the results of the check, as a {@link Counts} object. They can be
     *         accessed at the end of the <code>duration</code> interval. The
     *         method returns immediately.
     * @throws IllegalArgumentException
     *             if the <code>delay</code> is negative, or if
     *             <code>duration</code> is not positive.
     */

    public Counts check(Thread thread, long delay, long duration, TimeUnit unit) {
        if (delay < 0)
            throw new IllegalArgumentException("delay cannot be negative");
        if (duration <= 0)
            throw new IllegalArgumentException("duration must be positive");

        Checker checker = new Checker(thread);
        // The FutureTask lets CountsImpl poll isDone without blocking.
        final FutureTask<Map<Thread.State, Long>> future = new FutureTask<Map<Thread.State, Long>>(checker);

        // prepare delayed start
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Only hands off the task; the spinning loop must not hold the timer thread, or
                // the stop order could never run.
                exec.submit(future);
            }
        }, delay, unit);

        // prepare stop order
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                // Due at delay + duration after scheduling, not after sampling actually began. If
                // the pool has not yet started the Checker, the result is all zeros.
                checker.stop();
            }
        }, delay + duration, unit);

        // counters report a negative value until the check is done
        return new CountsImpl(future);
    }

    /**
     * Pending checks still fire, because ScheduledThreadPoolExecutor runs delayed tasks after
     * shutdown by default. The sampling pool is shut down once they have run.
     */
    public void dispose() {
        timer.shutdown();
    }

    /**
     * Demo: t is NEW for about 1.5 s, then briefly RUNNABLE, then WAITING about 1.5 s, then
     * TERMINATED for the last second.
     */
    public static void main(String[] args) throws Exception {
        BusyWaitChecker s = new BusyWaitChecker();

        Thread t = new Thread() {
            @Override
            public synchronized void run() {
                System.out.println("Hello, world!");
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        };

        Counts counts = s.check(t, 0, 4000, TimeUnit.MILLISECONDS);
        // Disposing right away is fine: the two tasks of the check above are already scheduled.
        s.dispose();
        Thread.sleep(1500);
        t.start();
        Thread.sleep(1500);
        synchronized (t) {
            t.notify();
        }

        // Spins until the check ends, since counts stay negative until then.
        while (counts.getCount(Thread.State.RUNNABLE) < 0)
            ;
        System.out.println(counts);
        System.out.printf("count = %d%n", counts.getCount(Thread.State.RUNNABLE));
    }
}
