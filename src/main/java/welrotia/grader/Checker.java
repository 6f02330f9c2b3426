/*
 * Samples the state of one thread in a tight loop until another thread calls stop, then returns
 * how often each Thread.State was seen. Each pass of the loop adds one to exactly one of the six
 * counters, so the totals depend on polling speed rather than on clock time. BusyWaitChecker wraps
 * a Checker in a FutureTask, submits it after the delay and calls stop after delay plus duration.
 */
package welrotia.grader;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

class Checker implements Callable<Map<Thread.State, Long>> {
    private final Thread thread;

    /**
     * Volatile because stop is called from the timer thread while call polls from a pool thread;
     * without it the loop could miss the change.
     */
    private volatile boolean running;

    public Checker(Thread thread) {
        this.thread = thread;
        running = true;
    }

    /**
     * If stop runs before call starts, the loop never executes and every count in the map is zero.
     */
    public void stop() {
        running = false;
    }

    @Override
    public Map<Thread.State, Long> call() {
        // counters
        long newState = 0L;
        long runnableState = 0L;
        long blockedState = 0L;
        long waitingState = 0L;
        long timedWaitingState = 0L;
        long terminatedState = 0L;

        // do the actual measure (continuously update the counters)
        while (running)
            switch (thread.getState()) {
            case NEW:
                newState++;
                break;
            case RUNNABLE:
                runnableState++;
                break;
            case BLOCKED:
                blockedState++;
                break;
            case WAITING:
                waitingState++;
                break;
            case TIMED_WAITING:
                timedWaitingState++;
                break;
            case TERMINATED:
                terminatedState++;
                break;
            }

        // build result map
        Map<Thread.State, Long> result = new EnumMap<Thread.State, Long>(Thread.State.class);
        // All six states are always put, so a lookup for any standard state finds a value.
        result.put(Thread.State.NEW, newState);
        result.put(Thread.State.RUNNABLE, runnableState);
        result.put(Thread.State.BLOCKED, blockedState);
        result.put(Thread.State.WAITING, waitingState);
        result.put(Thread.State.TIMED_WAITING, timedWaitingState);
        result.put(Thread.State.TERMINATED, terminatedState);
        return result;
    }
}
