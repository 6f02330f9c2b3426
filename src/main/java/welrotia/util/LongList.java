package welrotia.util;

import java.util.Arrays;

/**
 * A basic dynamic array of {@code long}, similar to {@link java.util.ArrayList}.
 * An object of this class maintains an array of {@code long} to store the
 * numbers it collects, starting with a capacity of 32, and doubling the
 * capacity when trying to store a number if it is full. This class is much
 * more efficient than {@link java.util.ArrayList} as it does not deal in
 * {@link Long objects} but in native {@code longs}, hence the memory footprint
 * is reduced, both in speed and memory consumption. The array may be returned
 * any time as a {@link #toArray() native long[]}. This class is not thread-safe.
 */
public class LongList {
    private static final int DEFAULT = 32;

    private long[] nums;
    private int count;

    /**
     * Builds a list of longs with the given initial capacity.
     *
     * @param size the initial capacity
     */
    public LongList(int size) {
        // A capacity of 0 could never grow, because doubling it in add would still give 0.
        if (size < 1)
            throw new IllegalArgumentException("size must be at least 1");

        nums = new long[size];
    }

    /**
     * Builds a list of longs with an initial capacity of 32.
     */
    public LongList() {
        this(DEFAULT);
    }

    /**
     * Clears this list to make it empty.
     */
    public void clear() {
        // The array and its capacity are kept for reuse. Old values stay stored but are no longer
        // returned by toArray.
        count = 0;
    }

    /**
     * Adds the given {@code long} to this list.
     * The previous content of the list is maintained.
     *
     * @param n the number to add
     */
    public void add(long n) {
        int len = nums.length;

        // Capacity doubles only when full, so with the default capacity the 33rd add grows the
        // array from 32 to 64.
        if (count == len)
            nums = Arrays.copyOf(nums, 2 * len);

        nums[count++] = n;
    }

    /**
     * Returns the current list as an array of {@code long}.
     * The size of the array corresponds to the number of entries collected.
     * The {@link #clear()} method allows a reuse of this list.
     *
     * @return the array of {@code long} corresponding to the current content
     */
    public long[] toArray() {
        // Copying exactly count entries hides the unused capacity. Changes to the returned array
        // do not reach this list.
        return Arrays.copyOf(nums, count);
    }
}
