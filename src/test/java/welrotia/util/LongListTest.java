/*
 * A LongList of capacity 1 grows to hold three values, clear empties it, and it takes adds again
 * afterwards. A capacity of 0 is refused.
 */
package welrotia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LongListTest {
    @Test
    void growsPastItsCapacityAndClears() {
        LongList list = new LongList(1);
        for (long n = 1; n <= 3; n++)
            list.add(10 * n);
        assertArrayEquals(new long[] { 10, 20, 30 }, list.toArray());
        list.clear();
        assertArrayEquals(new long[0], list.toArray());
        list.add(7);
        assertArrayEquals(new long[] { 7 }, list.toArray());
        assertThrows(IllegalArgumentException.class, () -> new LongList(0));
    }
}
