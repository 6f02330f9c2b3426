/*
 * Answer reads as an endless cycle of its characters, each followed by a line end. A
 * BufferedReader gets y, n and then y again, and a 5-character read of "ab" gives a, line end, b,
 * line end, a. An empty string is refused.
 */
package welrotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class AnswerTest {
    @Test
    void answersCycleEachFollowedByALineEnd() throws IOException {
        BufferedReader in = new BufferedReader(new Answer("yn"));
        assertEquals("y", in.readLine());
        assertEquals("n", in.readLine());
        assertEquals("y", in.readLine());

        char[] buf = new char[5];
        assertEquals(5, new Answer("ab").read(buf, 0, 5));
        assertEquals("a\nb\na", new String(buf));
        assertThrows(IllegalArgumentException.class, () -> new Answer(""));
    }
}
