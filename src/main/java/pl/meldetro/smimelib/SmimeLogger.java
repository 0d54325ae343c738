package pl.meldetro.smimelib;

/**
 * Interface implementers should use for logging messages.
 */
public interface SmimeLogger {

    /**
     * One method per severity, from lowest (debug) to highest (error).
     */
    void logDebug(String message);

    void logInfo(String message);

    void logWarning(String message);

    void logError(String message);
}
