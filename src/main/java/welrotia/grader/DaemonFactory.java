package welrotia.grader;

/**
 * A Factory whose threads are daemon threads, so that threads a test leaves behind never keep the
 * JVM alive: the threads they start inherit the daemon status.
 */
class DaemonFactory extends Factory {
    public DaemonFactory(String prefix) {
        super(prefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread result = super.newThread(r);
        result.setDaemon(true);
        return result;
    }
}
