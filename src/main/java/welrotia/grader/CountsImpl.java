/*
 * Reads per-state counts from the future holding the Checker result without ever blocking. Both
 * methods test isDone first, so before the check ends getCount returns -1 and toString shows
 * {running}.
 */
package welrotia.grader;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class CountsImpl implements BusyWaitChecker.Counts {
    private final Future<Map<Thread.State, Long>> future;

    public CountsImpl(Future<Map<Thread.State, Long>> future) {
        this.future = future;
    }

    @Override
    public synchronized String toString() {
        // Starts from the default Object identity string, then appends the map or status.
        StringBuilder sb = new StringBuilder(super.toString()).append(" ");
        if (future.isDone())
            try {
                sb.append(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // When the check failed, the cause is shown in place of the counts.
                sb.append(e.getCause());
            }
        else
            sb.append("{running}");
        return sb.toString();
    }

    @Override
    public synchronized long getCount(Thread.State state) {
        if (future.isDone()) {
            try {
                // The future is already done, so get returns at once; a state missing from the map
                // yields -1.
                Long result = future.get().get(state);
                return result == null ? -1L : result.longValue();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // results are not available
            }
        }
        return -1L;
    }
}
