/*
 * Interrupts, stops or waits for the threads of one thread group and its subgroups, leaving out
 * the calling thread. The group is fixed at construction and defaults to the creating thread's
 * group. doAll backs both terminateAll and killAll, while the waiting methods join threads found
 * by fresh enumerations.
 */
package welrotia.grader;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

class ThreadKiller {
    private final ThreadGroup group;
    
    public ThreadKiller(ThreadGroup group) {
        this.group = group;
    }
    
    public ThreadKiller() {
        this(Thread.currentThread().getThreadGroup());
    }
    
    /**
     * Enumerates recursively, then interrupts (hard false) or stops (hard true) each thread except
     * the caller. The returned activeCount is only an estimate of the threads still alive
     * afterwards.
     */
    private int doAll(boolean hard) {
        // extra room, since the number of threads may grow during enumeration
        Thread[] ts = new Thread[2 * group.activeCount()];
        int n = group.enumerate(ts, true);
        for (int i = 0; i < n; i++) {
            Thread t = ts[i];
            if (t != Thread.currentThread()) {
                if (hard) t.stop();
                else t.interrupt();
            }
        }
        return group.activeCount();
    }
    
    public int terminateAll() {
        return doAll(false);
    }
    
    public int killAll() {
        return doAll(true);
    }
    
    public boolean waitForSome() throws InterruptedException {
        // Long.MAX_VALUE nanoseconds makes the wait effectively unbounded.
        return waitForSome0(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }
    
    public boolean waitForSome(long timeout, TimeUnit unit) throws InterruptedException {
        return waitForSome0(timeout, unit);
    }
    
    /**
     * Looks at no more than the first two threads enumerated and joins the first one that is
     * neither the caller nor the thread with the fixed name. It returns true after that single
     * join, whether or not the thread ended within the timeout; false means no such thread was
     * seen.
     */
    public boolean waitForSome0(long timeout, TimeUnit unit) throws InterruptedException {
        Thread[] ts = new Thread[2];
        int n = group.enumerate(ts, true);
        if (n < 1) return false;
        for (int i = 0; i < n; i++) {
            Thread t = ts[i];
            if (t != Thread.currentThread()
                && !t.getName().equals("Poller SunPKCS11-Darwin")) {
                Tester.logger.finer("waiting for thread " + t.getName());
                unit.timedJoin(t, timeout);
                return true;
            }
        }
        return false;
    }
    
    public boolean waitForAll(long timeout, TimeUnit unit) throws InterruptedException {
        // The caller waits on the helper, so the helper must not wait on the caller.
        final Thread caller = Thread.currentThread();
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws InterruptedException {
                // Enumerates again after each round of joins and stops only once no thread other
                // than this helper and the caller is found.
                Thread[] ts = new Thread[1024];
                for (;;) {
                    int n = group.enumerate(ts, true);
                    // Walks backwards, since n shrinks for each thread skipped.
                    for (int i = n - 1; i >= 0; i--) {
                        Thread t = ts[i];
                        if (t != Thread.currentThread() && t != caller) {
                            t.join();
                        }
                        else n--;
                    }
                    // Example: a round that sees the helper, the caller and one worker joins the
                    // worker and leaves n at 1, so it enumerates again. The next round sees only
                    // the helper and the caller, n drops to 0, and the loop ends.
                    if (n <= 0) break;
                }
                return null;
            }
        });
        // A thread created without a group joins the creating thread's group, so when the caller
        // is in the enumerated group the helper is too, and the loop must skip it.
        new Thread(task).start();
        try {
            task.get(timeout, unit);
        }
        catch (ExecutionException ee) {
            Throwable e = ee.getCause();
            // Unchecked failures from the helper are rethrown unwrapped.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof Error) throw (Error) e;
            throw new AssertionError("unreachable");
        }
        catch (java.util.concurrent.TimeoutException e) {
            // True means the timeout passed before every joined thread had ended; false means the
            // helper finished in time.
            return true;
        }
        return false;
    }
}
