package welrotia.util;

import java.io.Reader;

/**
 * A pre-recorded reader. An object of this class reacts to the odd
 * numbered calls to {@link #read()} by a specified answer, while the other
 * calls give a line separator. This can be used to mimic user's answers
 * in a GUI-type program on stdin. All {@linkplain #skip(long) skipping} uses
 * go by pair, in order to maintain the parity of the sequence of calls.
 * <p>
 * For example, if the chosen answers are {@code blue}, {@code red} and
 * {@code green} (in this order), then successive calls to {@code read()}
 * will return {@code b}, then a newline ({@code '\n'}),
 * then {@code r}, then a newline, then {@code g}, then a newline and
 * then {@code b}, a newline, {@code r}, and so on.
 */
public class Answer extends Reader {
    private final char[] answers;
    private int index;
    private boolean nl;

    /**
     * Builds a pre-recorded reader with the answers.
     *
     * @param str
     *      the string to be split in individual answers
     * @throws IllegalArgumentException
     *      if the string is empty
     */
    public Answer(String str) {
        // An empty string would leave no answer to return, so the first read would index past the
        // end of the array.
        if (str.isEmpty())
            throw new IllegalArgumentException(
                    "at least one character needed");

        answers = str.toCharArray();
    }

    @Override
    public int read(char[] cbuf, int off, int len) {
        int k = len;
        while (k-- > 0)
            cbuf[off++] = (char) read();

        // Always reports len characters read and never -1, so this reader never signals end of
        // stream.
        return len;
    }

    @Override
    public void reset() {
        // Restores the starting state, so the next read returns the first answer again.
        nl = false;
        index = 0;
    }

    @Override
    public boolean ready() {
        // Reading never blocks, since every character is generated in memory.
        return true;
    }

    @Override
    public long skip(long n) {
        // An odd count flips the state, so the next read returns the other kind of character.
        if (n % 2 != 0)
            nl = !nl;

        return n;
    }

    @Override
    public int read() {
        // Invert state every time.
        nl = !nl;

        // The state starts false and is flipped first, so the first, third, fifth... calls return
        // answer characters.
        if (nl) {
            // Note the order of the two next statements.
            char c = answers[index++];
            // The index has already been incremented, so the wrap happens right after the last
            // answer. With "abc", reading 'c' leaves index at 3, which resets it to 0.
            if (index == answers.length) index = 0;

            return c;
        } else
            return '\n';
    }

    @Override
    public void close() { }
}
