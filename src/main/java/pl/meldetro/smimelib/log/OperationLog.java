package pl.meldetro.smimelib.log;

import pl.meldetro.smimelib.SmimeLibrary;

/**
 * Times one library operation: the operation is begun with its type and description, each stage
 * is marked, and the end writes the stage times to the library logger.
 */
public class OperationLog {
    private int type;
    private String message;
    private long started;
    private final StringBuilder steps = new StringBuilder();

    public synchronized void setMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public synchronized void start() {
        started = System.currentTimeMillis();
        steps.setLength(0);
    }

    public synchronized void begin(int type, String message) {
        setMessage(type, message);
        start();
    }

    public void add(int type, String message) {
        begin(type, message);
    }

    public synchronized void checkpoint() {
        steps.append(' ').append(System.currentTimeMillis() - started);
    }

    public void step() {
        checkpoint();
    }

    public synchronized void end() {
        if (SmimeLibrary.logEnabled && SmimeLibrary.getLogger() != null) {
            SmimeLibrary.getLogger().logDebug("operation " + type + " (" + message + ") steps [ms]:" + steps
                    + ", total " + (System.currentTimeMillis() - started));
        }
    }

    public void finish() {
        end();
    }
}
