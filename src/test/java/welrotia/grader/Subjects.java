package welrotia.grader;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * The test classes that the tests hand to the grader, each public with a no-argument constructor.
 * Here {@code @Test} is the grader's own annotation.
 */
public class Subjects {
    /** One plain pass and one plain failure. */
    public static class Plain {
        @Test public void adds() {}
        @Test public void wrong() { throw new IllegalStateException("wrong on purpose"); }
    }

    /** Scaled to 10 points; the skipped test would change the rate if it counted. */
    @Test(val = 10)
    public static class Weighted {
        @Test(val = 3) public void heavy() {}
        @Test(val = 1) public void light() { throw new AssertionError("light fails"); }
        @Test(val = 100) public void skipped() { throw new IgnoreThisTest("not graded"); }
    }

    /** Worth points, but has no test to grade. */
    @Test(val = 5)
    public static class Empty {}

    /** Time limits and weights that become rules. */
    public static class Limits {
        @Test(timeout = -5) public void negative() {}
        @Test(timeout = 0) public void unlimited() {}
        @Test(val = -1) public void dropped() {}
    }

    /** BEFORE and AFTER frame every test; the log records the order. */
    public static class Framed {
        final StringBuilder log = new StringBuilder();
        public void BEFORE() { log.append('<'); }
        public void AFTER() { log.append('>'); }
        @Test public void one() { log.append(1); }
        @Test public void two() { log.append(2); }
    }

    /** A reserved name with {@code @Test} runs as a test. */
    public static class Reserved {
        @Test public void BEFORE() {}
    }

    /**
     * Overruns its limit, leaving a thread that ignores interrupts and one that ends when
     * interrupted, after a short clean-up; and a child thread throws.
     */
    public static class Unruly {
        static volatile Thread left;
        static volatile boolean cleanedUp;

        @Test(timeout = 200)
        public void overruns() throws InterruptedException {
            left = new Thread(() -> { while (true) Thread.onSpinWait(); });
            left.start();
            new Thread(() -> {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    long end = System.nanoTime() + 50_000_000;
                    while (System.nanoTime() < end) Thread.onSpinWait();
                    cleanedUp = true;
                }
            }).start();
            Thread.sleep(60_000);
        }

        @Test
        public void childThrows() throws InterruptedException {
            Thread child = new Thread(() -> { throw new IllegalStateException("child fails"); });
            child.start();
            child.join();
        }
    }

    /** Methods the grader refuses, with a warning each. */
    public abstract static class Shape {
        @Test public abstract void outline();
    }

    public static class Odd extends Shape {
        public void outline() {}
        @Test public void takes(int x) {}
        @Test public static void shared() {}
    }

    /** Classes the grader refuses, with an error each. */
    public static class NoDefault {
        public NoDefault(int x) {}
    }

    public abstract static class Abstract {
        @Test public void never() {}
    }

    public static class Throwing {
        public Throwing() { throw new IllegalStateException("no instance"); }
    }

    /** Two classes that pass only when they run at the same time. */
    static final CyclicBarrier MEET = new CyclicBarrier(2);

    public static class MeetA {
        @Test(timeout = 30_000)
        public void meet() throws Exception { MEET.await(20, TimeUnit.SECONDS); }
    }

    public static class MeetB extends MeetA {}
}
