package pl.meldetro.smimelib.smime;

import java.util.Vector;

/**
 * Collects the messages and a single status from one worker; it starts at 1, so a worker that
 * never reports reads as 1.
 */
class StatusCollector implements StatusListener
{
    private int status;
    private Vector messages;

    StatusCollector()
    {
        status = 1;
        messages = new Vector();
    }

    @Override
    public synchronized void notify(String message, int status, Object details)
    {
        // Null or empty messages are dropped; the others are kept in the order they arrive.
        if (message != null && message.length() > 0) messages.addElement(message);
        // The first reported status replaces the initial one; status 4 always wins
        if (this.status == 1) this.status = status;
        if (status == 4) this.status = status;
    }

    @Override
    public boolean isEnabled(String message, int defaultChoice)
    {
        return false;    // Assumption is that nothing is acceptable
    }

    public int getStatus()
    {
        return status;
    }

    public Vector getMessages()
    {
        return messages;
    }
}
