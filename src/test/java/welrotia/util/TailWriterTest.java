/*
 * TailWriter keeps only its last n characters. With n of 5, "Hello, " followed by world, cut from
 * offset 1 of "[world]", leaves world, and a final ! leaves orld!. The tail stays readable after
 * close, while write and flush then throw IOException, and a size of 0 is refused.
 */
package welrotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TailWriterTest {
    @Test
    void keepsTheLastCharactersThroughAndAfterClose() throws IOException {
        TailWriter tail = new TailWriter(5);
        tail.write("Hello, ");
        tail.write("[world]", 1, 5);
        assertEquals("world", tail.getTail());
        tail.write("?!".toCharArray(), 1, 1);
        tail.close();
        assertEquals("orld!", tail.getTail());
        assertThrows(IOException.class, () -> tail.write('x'));
        assertThrows(IOException.class, tail::flush);
        assertThrows(IllegalArgumentException.class, () -> new TailWriter(0));
    }
}
