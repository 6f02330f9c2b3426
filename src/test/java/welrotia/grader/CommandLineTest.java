/*
 * Starts each command-line program as a separate java process in a fresh temporary directory. It
 * uses this JVM's java binary and class path, so the child can load the Subjects classes. The
 * tests then read the files the child leaves: the results file for grading, err.txt for refused
 * options and out.txt for the BusyWaitChecker demo.
 */
package welrotia.grader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welrotia.grader.Subjects.MeetA;
import welrotia.grader.Subjects.MeetB;
import welrotia.grader.Subjects.Plain;

/**
 * The command-line programs, each started as a user starts it, in a JVM of its own: Tester.main
 * ends in System.exit.
 */
class CommandLineTest {
    private static final String NL = System.lineSeparator();

    @TempDir
    Path dir;

    /** Runs mainClass in dir, its output going to out.txt and err.txt; returns its standard error. */
    private String run(Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
            .redirectOutput(dir.resolve("out.txt").toFile())
            .redirectError(dir.resolve("err.txt").toFile()).start();
        // A child that hangs past 60 s is killed and fails the test, with its standard error as
        // the message, instead of blocking the suite.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        String err = Files.readString(dir.resolve("err.txt"));
        assertTrue(ended, err);
        return err;
    }

    @Test
    void gradesTheNamedClassesIntoTheResultsFile() throws Exception {
        // Plain passes one of its two equal tests, so -total 20 gives 10. -concur 0 is accepted,
        // unlike the -1 refused below.
        run(Tester.class, "-total", "20", "-concur", "0", Plain.class.getName());
        String results = Files.readString(dir.resolve("testResults.txt"));
        assertTrue(results.startsWith("SUCCESS: " + Plain.class.getName() + ".adds completed in "), results);
        assertTrue(results.contains("FAILURE: " + Plain.class.getName() + ".wrong [wrong runner] "
            + "java.lang.IllegalStateException: wrong on purpose"), results);
        assertTrue(results.endsWith("INFO:    1 test passed; 1 failed" + NL + "Grade: 10 / 20" + NL), results);
    }

    @Test
    void badOptionsAreRefusedWithNothingGraded() throws Exception {
        String plain = Plain.class.getName();
        // Each row holds the text expected in standard error, followed by the arguments.
        String[][] cases = {
            { "-total requires a parameter", "-total" },
            { "invalid integer value: x", "-concur", "x", plain },
            { "Value must be greater than 0: 0", "-total", "0", plain },
            { "Value must not be negative: -1", "-concur", "-1", plain },
            { "unknown switch: -fast; aborting", "-fast", plain },
            { "class 'NoSuchClass' not found; aborting", plain, "NoSuchClass" },
        };
        for (String[] c : cases) {
            // copyOfRange drops the expected text and keeps only the arguments.
            String err = run(Tester.class, Arrays.copyOfRange(c, 1, c.length));
            assertTrue(err.contains(c[0]), c[0] + " not in: " + err);
        }
        // All runs share the directory, so any single run that graded would have left the default
        // results file.
        assertFalse(Files.exists(dir.resolve("testResults.txt")));
    }

    @Test
    void concurGradesClassesAtOnce() throws Exception {
        // MeetA and MeetB both wait at a barrier of two, so they pass only if -concur 2 grades
        // them at the same time. Without -total the grade is out of 100.
        run(Tester.class, "-resultsFile", "meet.txt", "-concur", "2", MeetA.class.getName(),
            MeetB.class.getName());
        String results = Files.readString(dir.resolve("meet.txt"));
        assertTrue(results.endsWith("2 tests passed; 0 failed" + NL + "Grade: 100 / 100" + NL), results);
    }

    @Test
    void busyWaitCheckerDemoCountsItsThread() throws Exception {
        run(BusyWaitChecker.class);
        String out = Files.readString(dir.resolve("out.txt"));
        // The demo prints a greeting, then a line of state counts starting at NEW, then a count.
        assertTrue(out.matches("Hello, world!\\R.*\\{NEW=\\d+, RUNNABLE=.*\\}\\Rcount = \\d+\\R"), out);
    }
}
