/*
 * Creates threads named by the prefix plus a counter that starts at 1, so prefix "w" gives w1, w2
 * and so on. It logs each creation and wraps run so that any throwable escaping the task is logged
 * as SEVERE.
 */
package welrotia.grader;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

class Factory implements ThreadFactory {
    private final String prefix;
    private final AtomicLong ID;

    public Factory(String prefix) {
        this.prefix = prefix;
        // AtomicLong gives distinct numbers when newThread is called from several threads at once.
        ID = new AtomicLong(0L);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread result = new Thread(r, prefix + ID.incrementAndGet()) {
            @Override
            public void run() {
                try {
                    super.run();
                    Tester.logger.fine("thread " + getName() + " ends gracefully");
                } catch (Throwable e) {
                    Tester.logger.log(Level.SEVERE, getName() + " terminated", e);
                }
            }
        };
        Tester.logger.info("new thread '" + result.getName() + "' created");
        return result;
    }
}
