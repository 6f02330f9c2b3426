package welrotia.util;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that records only the tail of what was written to it.
 * An object of this class receives characters from {@code write}
 * method calls or by any method that uses them, and stores allways
 * only the last characters it received. The most recent characters
 * are kept in a buffer that is shortened when the trimming size is
 * reached. The beginning of the characters seen is definitely lost
 * as the writer keeps only the requested tail.
 * From time to time, the internal buffer is trimmed.
 * <p>
 * The {@link #close()} method removes all but the last characters.
 * After {@link #close()}, the recorded tail can be recovered by
 * {@link #getTail()}.
 */
public class TailWriter extends Writer {
    /**
     * Trimming is put off until the buffer exceeds this many characters, so the costly shift in
     * delete runs rarely.
     */
    private static final int LIMIT = 1024 * 1024;

    private final int size;
    private StringBuilder out;

    private String tail;

    /**
     * Builds a tail writer, keeping the last {@code size} characters.
     *
     * @param size the number of characters to keep
     * @throws IllegalArgumentException if {@code size < 1}
     */
    public TailWriter(int size) {
        if (size < 1)
            throw new IllegalArgumentException(
                    "size must be at least 1");

        this.size = size;
        out = new StringBuilder(size);
    }

    private void trim() {
        assert out != null;
        trim(out.length());
    }

    private void trim(int len) {
        // Drops the oldest characters. With size 5 and 12 buffered, the first 7 are deleted and
        // the last 5 are kept.
        if (len > size) out.delete(0, len - size);
    }

    private void check() {
        assert out != null;
        int len = out.length();
        // Between trims, the buffer may hold up to LIMIT plus one write's worth of characters.
        // Only getTail, flush and close cut it down to size.
        if (len > LIMIT) trim(len);
    }

    /**
     * Returns the tail of the characters that were written to this
     * object, up to the parameterized number of them.
     *
     * @return the tail recorded by this object
     */
    public String getTail() {
        synchronized (lock) {
            // A null buffer means the writer is closed, and the tail saved at close is returned.
            if (out == null) return tail;

            trim();
            return out.toString();
        }
    }

    /**
     * Closes this writer, keeping only the tail of the characters
     * it received.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (out == null) return;

            trim();
            tail = out.toString();
            // The null buffer marks the writer as closed. Later writes and flushes throw, and a
            // second close returns early.
            out = null;
        }
    }

    /**
     *  Removes the characters that are too old.
     */
    @Override
    public void flush() throws IOException {
        synchronized (lock) {
            if (out == null)
                throw new IOException(
                        "cannot flush a closed writer");

            trim();
        }
    }

    /**
     * Keeps this portion of characters.
     * @throws IOException
     *      if the writer has been closed
     */
    @Override
    public void write(char[] cbuf, int off, int len)
            throws IOException {
        synchronized (lock) {
            if (out == null)
                throw new IOException(
                        "cannot write to a closed writer");

            // This overload takes a length, whereas the String overload below takes an end index.
            out.append(cbuf, off, len);
            check();
        }
    }

    /**
     * Keeps this portion of characters.
     * @throws IOException
     *      if the writer has been closed
     */
    @Override
    public void write(String str, int off, int len)
            throws IOException {
        synchronized (lock) {
            if (out == null)
                throw new IOException(
                        "cannot write to a closed writer");

            // StringBuilder.append with a CharSequence expects start and end indices, hence off +
            // len.
            out.append(str, off, off + len);
            check();
        }
    }

    /**
     * Keeps this character.
     * @throws IOException
     *      if the writer has been closed
     */
    @Override
    public void write(int c) throws IOException {
        synchronized (lock) {
            if (out == null)
                throw new IOException(
                        "cannot write to a closed writer");

            // Only the low 16 bits of c are kept, as Writer.write(int) specifies.
            out.append((char) c);
            check();
        }
    }

    // Testing
    static void main(String[] args) throws Exception {
        // Each write adds 6 characters to a 5-character tail, so the final output is "oobar".
        TailWriter out = new TailWriter(5);
        for (int i = 0; i < 1_000_000; i++) {
            out.write("foobar");

            // check the internal sizes
            // every time
            System.out.printf("length = %d, capacity = %d%n",
                out.out.length(), out.out.capacity());
        }

        out.close();
        System.out.printf("\"%s\"%n", out.getTail());

    }}
