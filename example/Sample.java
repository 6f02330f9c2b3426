/*
 * A sample test class for the grader, written as a user would write one. BEFORE gives each test a
 * fresh LongList, and the tests exercise the util classes and BusyWaitChecker. Three more show a
 * plain failure, an overrun of the time limit and a test that takes itself out of grading. If the
 * first four pass, 6 of the 8 counted weight passes, which the class val scales to 7.5 of 10.
 */
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import welrotia.grader.BusyWaitChecker;
import welrotia.grader.IgnoreThisTest;
import welrotia.grader.Test;
import welrotia.util.Answer;
import welrotia.util.LongList;
import welrotia.util.TailWriter;

/**
 * A sample test class for the grader: public, with a public no-argument constructor. Each
 * {@code @Test} method runs with its own time limit; the class's own val scales the weights.
 */
@Test(val = 10)
public class Sample {
    private LongList list;

    public Sample() {}

    /** Runs before every test. */
    public void BEFORE() {
        // Capacity 2 is below the five values growsList adds, so that test also makes the list
        // grow.
        list = new LongList(2);
    }

    @Test(val = 2)
    public void growsList() {
        for (long i = 0; i < 5; i++) list.add(i * i);
        if (!Arrays.equals(list.toArray(), new long[] { 0, 1, 4, 9, 16 }))
            throw new AssertionError("wrong content");
    }

    @Test(val = 1, timeout = 2000)
    public void readsAnswers() throws Exception {
        // The answers "y" then "n", each followed by a line end.
        BufferedReader in = new BufferedReader(new Answer("yn"));
        // readLine drops each line end, so the two reads see exactly y and n.
        if (!in.readLine().equals("y") || !in.readLine().equals("n"))
            throw new AssertionError("wrong answers");
    }

    @Test(val = 1)
    public void keepsTail() throws Exception {
        TailWriter tail = new TailWriter(5);
        PrintWriter out = new PrintWriter(tail);
        out.print("Hello, world");
        out.close();
        // "Hello, world" is 12 characters, and only the last five, world, are kept.
        if (!tail.getTail().equals("world"))
            throw new AssertionError("wrong tail: " + tail.getTail());
    }

    @Test(val = 2, timeout = 3000)
    public void waitsWithoutSpinning() throws Exception {
        BusyWaitChecker checker = new BusyWaitChecker();
        Object lock = new Object();
        Thread waiter = new Thread(() -> {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }
        });
        waiter.start();
        // The delay of 100 ms and window of 500 ms fit inside the 3000 ms limit. The counts read
        // negative until the window ends, and the loop below waits that out.
        BusyWaitChecker.Counts counts = checker.check(waiter, 100, 500, TimeUnit.MILLISECONDS);
        checker.dispose();
        while (counts.getCount(Thread.State.RUNNABLE) < 0)
            Thread.sleep(50);
        // The interrupt makes lock.wait throw, so the waiter leaves its catch and ends.
        waiter.interrupt();
        if (counts.getCount(Thread.State.RUNNABLE) > counts.getCount(Thread.State.WAITING))
            throw new AssertionError("busy waiting: " + counts);
    }

    @Test(val = 1)
    public void fails() {
        throw new IllegalStateException("fails on purpose");
    }

    @Test(val = 1, timeout = 200)
    public void timesOut() throws InterruptedException {
        // Sleeping 10 s overruns the 200 ms limit, so this test fails.
        Thread.sleep(10_000);
    }

    @Test
    public void skipped() {
        // IgnoreThisTest keeps this test out of the passed and failed counts and out of the
        // weights.
        throw new IgnoreThisTest("not graded");
    }
}
