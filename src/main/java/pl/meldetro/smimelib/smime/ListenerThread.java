/*
 * Base thread holding a volatile cancel flag and status listener for subclasses.
 */
package pl.meldetro.smimelib.smime;

public abstract class ListenerThread extends Thread {
    protected volatile boolean cancelled = false;
    protected volatile StatusListener listener;

    public ListenerThread(StatusListener listener) {
        this.listener = listener;
    }
}
