package pl.meldetro.securephone.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each notification tag its own notification id, so a notification can be replaced or
 * cancelled by its tag.
 */
public class NotificationIdManager {

    private static final Map<String, Integer> ids = new HashMap<String, Integer>();
    private static int nextId = 1000;

    public static synchronized boolean hasNotificationId(String tag) {
        return ids.containsKey(tag);
    }

    public static boolean hasId(String tag) {
        return hasNotificationId(tag);
    }

    /** The id of the tag; a new one when the tag has none yet. */
    public static synchronized int getNotificationId(String tag) {
        Integer id = ids.get(tag);
        if (id == null) {
            id = nextId++;
            ids.put(tag, id);
        }
        return id;
    }

    public static int getId(String tag) {
        return getNotificationId(tag);
    }

    public static int obtainId(String tag) {
        return getNotificationId(tag);
    }

    public static int getOrCreateId(String tag) {
        return getNotificationId(tag);
    }
}
