/*
 * Drives Tester the way a calling program does: call for the pass rate, run on a thread of its
 * own, and getNextResult and getAllResults for the outcome. The Subjects classes fix each rule
 * checked: weights, time limits, hooks, BEFORE and AFTER, threads a test leaves behind, and
 * rejected methods and classes. Every message lands in out, where assertPrinted looks for it.
 */
package welrotia.grader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import welrotia.grader.Subjects.*;

/**
 * Tester as a calling program uses it, and the rules by which it grades test classes.
 */
class TesterTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A tester whose messages, those printed while it is built included, all go to out. */
    private Tester tester(Class<?>... classes) {
        // Messages printed while the constructor runs go to System.out before setOutputStream can
        // redirect them. So System.out is swapped for that time and restored even if construction
        // throws.
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Tester tester = new Tester(classes);
            tester.setOutputStream(out);
            return tester;
        } finally {
            System.setOut(old);
        }
    }

    private void assertPrinted(String... messages) {
        for (String message : messages)
            assertTrue(out.toString().contains(message), message + " not in:\n" + out);
    }

    @Test
    void plainTestsWeighOneUnitAndATesterRunsOnce() {
        Tester tester = tester(Plain.class);
        // One of Plain's two equal tests passes, so the rate is 0.5. A tester that has graded once
        // refuses run, and one that ran refuses call.
        assertEquals(0.5f, tester.call());
        assertPrinted("INFO:    1 test passed; 1 failed");
        assertThrows(IllegalStateException.class, tester::run);

        Tester ran = tester(Plain.class);
        ran.run();
        assertEquals(2, ran.getAllResults().size());
        assertThrows(IllegalStateException.class, ran::call);
    }

    @Test
    void weightsScaleToTheClassValAndIgnoredTestsCountNowhere() {
        Tester tester = tester(Weighted.class, Plain.class, Empty.class);
        assertEquals(15.0, tester.getTotalPoints());
        // Weighted passes 3 of 4, scaled to 7.5 of 10; Plain passes 1 of 2; Empty adds nothing.
        assertEquals((7.5 + 1) / 12, tester.call(), 1e-6);
        assertPrinted("INFO:    skipped ignored: not graded", "2 tests passed; 2 failed");
        // The ignored test leaves no result: there are only Weighted's heavy and light plus
        // Plain's two.
        assertEquals(4, tester.getAllResults().size());
    }

    @Test
    void negativeWeightsDropAndNoTimeoutMeansNoLimit() {
        StringWriter warnings = new StringWriter();
        // Limits' dropped method, with val -1, is left out. The timeouts of -5 and 0 both become
        // Long.MAX_VALUE, and the negative one also draws a warning.
        TestMethod[] methods = new GetMethods(new Limits(), new PrintWriter(warnings, true)).run();
        assertEquals(2, methods.length);
        for (TestMethod method : methods)
            assertEquals(Long.MAX_VALUE, method.getTimeout(), method.getName());
        assertTrue(warnings.toString().contains("WARNING: 'negative' has negative timeout"));
    }

    @Test
    void resultsComeOneByOneThenNull() throws Exception {
        Tester tester = tester(Plain.class);
        Thread grading = new Thread(tester);
        grading.start();
        List<String> seen = new ArrayList<>();
        // Results are taken while grading runs on its own thread. Null comes once all are out, and
        // again on later calls.
        for (Tester.Result r; (r = tester.getNextResult()) != null; )
            seen.add(r.name + (r.error == null ? "" : ": " + r.error.getMessage()));
        assertNull(tester.getNextResult());
        grading.join();
        assertEquals(List.of("adds", "wrong: wrong on purpose"), seen);
        assertEquals(2, tester.getAllResults().size());
    }

    @Test
    void concurrencyLevelRisesAndFallsAndNullOutputIsSilent() {
        Tester tester = tester(MeetA.class, MeetB.class);
        assertThrows(IllegalArgumentException.class, () -> tester.setConcurrencyLevel(0));
        // MeetA and MeetB pass only if graded together, so passing after 3, 1 and 2 shows the
        // level can be lowered and raised again.
        tester.setConcurrencyLevel(3);
        tester.setConcurrencyLevel(1);
        tester.setConcurrencyLevel(2);
        // A null stream silences every message, so out stays empty.
        tester.setOutputStream(null);
        assertEquals(1.0f, tester.call());
        assertEquals(0, out.size());
    }

    @Test
    void hooksFrameEachClassAndAThrowingBeforeClassSkipsIt() {
        List<String> seen = new ArrayList<>();
        Tester tester = new Tester(Plain.class, Weighted.class) {
            @Override
            protected void beforeClass(Object o) {
                seen.add("before " + o.getClass().getSimpleName());
                // A throwing beforeClass skips Weighted's tests and its afterClass. Weighted then
                // counts nowhere, and the rate is Plain's 0.5 alone.
                if (o instanceof Weighted) throw new IllegalStateException("skip");
            }

            @Override
            protected void afterClass(Object o) {
                seen.add("after " + o.getClass().getSimpleName());
            }
        };
        tester.setOutputStream(out);
        assertEquals(0.5f, tester.call());
        assertEquals(List.of("before Plain", "after Plain", "before Weighted"), seen);
        assertPrinted("beforeClass hook");
    }

    @Test
    void beforeAndAfterFrameEveryTest() {
        Tester tester = tester(Framed.class, Reserved.class);
        assertEquals(1.0f, tester.call());
        assertEquals(3, tester.getAllResults().size());
        for (Tester.Result r : tester.getAllResults())
            if (r.target instanceof Framed) assertEquals("<1><2>", ((Framed) r.target).log.toString());
        // Reserved's BEFORE carries @Test, so it is graded as the third result instead of framing
        // tests.
        assertPrinted("WARNING: 'BEFORE' run as test, not as 'BEFORE' method");
    }

    @Test
    void overrunsFailAndTheThreadsLeftAreStopped() throws InterruptedException {
        Tester tester = tester(Unruly.class);
        // Both Unruly tests fail: overruns hits its 200 ms limit, and childThrows reports its
        // child thread's exception.
        assertEquals(0.0f, tester.call());
        assertPrinted("overruns [", "TimeoutException: timed out after",
            "childThrows [user thread '", "IllegalStateException: child fails");
        // left spins and ignores interrupts, so it ends only by being stopped. The join waits up
        // to 20 s for that.
        Unruly.left.join(20_000);
        assertFalse(Unruly.left.isAlive());
        // Interrupted first, a thread that ends by itself is not stopped.
        assertTrue(Unruly.cleanedUp);

        // A caller inside the group it watches does not wait on itself.
        AtomicBoolean alive = new AtomicBoolean(true);
        Thread caller = new Thread(new ThreadGroup("watched"), () -> {
            try {
                alive.set(new ThreadKiller().waitForAll(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {}
        });
        caller.start();
        caller.join();
        assertFalse(alive.get());
    }

    @Test
    void rejectedMethodsWarnAndRejectedClassesAreSkipped() {
        // Every method and class here is refused, which leaves nothing to grade, and the rate is
        // then 1.0.
        assertEquals(1.0f, tester(Odd.class, NoDefault.class, Abstract.class, Throwing.class).call());
        assertPrinted("WARNING: outline is abstract; ignored.",
            "WARNING: takes requires parameters; ignored.",
            "WARNING: shared is static; ignored.",
            "ERROR:   class '" + NoDefault.class.getName() + "' does not have a NO-ARGUMENT constructor"
                + System.lineSeparator(),
            "ERROR:   class '" + Abstract.class.getName() + "' cannot be abstract",
            "ERROR:   " + Throwing.class.getName() + ".<init> [main] java.lang.IllegalStateException");
    }
}
