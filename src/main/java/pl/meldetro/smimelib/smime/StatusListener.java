package pl.meldetro.smimelib.smime;

/**
 * Callbacks keyed by an object id and an integer code. isEnabled lets a sender check a code before
 * calling notify.
 */
public interface StatusListener {

    /**
     * Returns true if the given notification for the given object is enabled.
     */
    boolean isEnabled(String objectId, int notification);

    /**
     * Notifies listener about an event regarding the given object.
     *
     * @param objectId     identifier of the object which the notification regards to
     * @param notification code of notification
     * @param parameter optional parameter (can be null)
     */
    public void notify(String objectId, int notification, Object parameter);
}
