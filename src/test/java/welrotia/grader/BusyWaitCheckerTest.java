/*
 * Checks BusyWaitChecker on two threads: a parked waiter must be seen mostly WAITING, and the
 * calling thread, which spins, mostly RUNNABLE. A check returns its Counts at once, and they read
 * negative until its window closes, which the loops wait out. A disposed checker, a negative delay
 * and a zero duration are all refused.
 */
package welrotia.grader;

import static java.lang.Thread.State.RUNNABLE;
import static java.lang.Thread.State.TIMED_WAITING;
import static java.lang.Thread.State.WAITING;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

import welrotia.grader.BusyWaitChecker.Counts;

class BusyWaitCheckerTest {
    @Test
    void countsTheStatesAThreadIsSeenIn() throws InterruptedException {
        BusyWaitChecker checker = new BusyWaitChecker();
        Thread waiter = new Thread(() -> {
            while (!Thread.interrupted()) LockSupport.park();
        });
        waiter.start();
        Counts waiting = checker.check(waiter, 200, 300, MILLISECONDS);
        // Without a thread argument the check watches the calling thread, which is the one
        // spinning below.
        Counts spinning = checker.check(200, 300, MILLISECONDS);
        // The 200 ms delay has not yet passed, so these counts are still negative.
        assertTrue(waiting.getCount(WAITING) < 0);
        // This thread busy-waits until its own check ends.
        while (spinning.getCount(RUNNABLE) < 0)
            Thread.onSpinWait();
        while (waiting.getCount(WAITING) < 0)
            Thread.sleep(10);
        waiter.interrupt();
        assertTrue(waiting.getCount(WAITING) > waiting.getCount(RUNNABLE), waiting.toString());
        assertTrue(spinning.getCount(RUNNABLE) > spinning.getCount(WAITING) + spinning.getCount(TIMED_WAITING),
            spinning.toString());
        checker.dispose();
        assertThrows(IllegalStateException.class, () -> checker.check(0, 1, MILLISECONDS));
    }

    @Test
    void badDelayOrDurationIsRefused() {
        BusyWaitChecker checker = new BusyWaitChecker();
        assertThrows(IllegalArgumentException.class, () -> checker.check(-1, 10, MILLISECONDS));
        assertThrows(IllegalArgumentException.class, () -> checker.check(0, 0, MILLISECONDS));
        checker.dispose();
    }
}
