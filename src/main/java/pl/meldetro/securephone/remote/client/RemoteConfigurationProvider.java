/*
 * Keeps a process-wide instance that stores the client delivered by SecurePhoneClient.create and
 * forwards connect and disconnect events to an optional caller callback. createInstance must run
 * before getInstance. initWithCallback does that, then registers an inner callback that sets the
 * client on connect and clears it on disconnect. Reads and writes of client go through the
 * instance lock.
 */
package pl.meldetro.securephone.remote.client;

import android.app.Application;

/**
 * Provides the singleton instance of {@link pl.meldetro.securephone.remote.client.SecurePhoneClient}
 * across the whole application.
 */
public class RemoteConfigurationProvider  {

    /**
     * The application argument is not stored.
     */
    private RemoteConfigurationProvider(Application application) {

    }

    private static RemoteConfigurationProvider instance;
    private final Object lock = new Object();
    SecurePhoneClient client;
    SecurePhoneClient.Callback callback;


    /**
     * Throws a bare RuntimeException until createInstance, init or initWithCallback has run.
     */
    public static synchronized RemoteConfigurationProvider getInstance() {
         if (instance == null) {
            throw new RuntimeException();
        }
        return instance;
    }


    /**
     * Only the first call constructs the instance; later calls return it and ignore their
     * argument.
     */
    public static synchronized RemoteConfigurationProvider createInstance(Application application) {
        if (instance == null) {
            instance = new RemoteConfigurationProvider(application);
        }
        return instance;
    }

    /**
     * Same as initWithCallback with no forwarded callback.
     */
    public static void init(Application application) {
        initWithCallback(application, null);
    }

    /**
     * Each call replaces the forwarded callback and starts another SecurePhoneClient.create; the
     * callback is stored first, so an early onConnected already finds it.
     */
    public static void initWithCallback(Application application, SecurePhoneClient.Callback callback) {
        createInstance(application).callback = callback;
        SecurePhoneClient.create(application, new SecurePhoneClient.Callback() {
            @Override
            public void onConnected(SecurePhoneClient client) {
                // Writes client under lock, so getClient, which reads under the same monitor, sees
                // the update.
                synchronized (RemoteConfigurationProvider.getInstance().lock) {
                    RemoteConfigurationProvider.getInstance().client = client;
                }
                if (RemoteConfigurationProvider.getInstance().callback != null) {
                    RemoteConfigurationProvider.getInstance().callback.onConnected(client);
                }
            }

            @Override
            public void onDisconnected(SecurePhoneClient client) {
                synchronized (RemoteConfigurationProvider.getInstance().lock) {
                    // After a disconnect, getClient returns null until the next onConnected.
                    RemoteConfigurationProvider.getInstance().client = null;
                }
                if (RemoteConfigurationProvider.getInstance().callback != null) {
                    RemoteConfigurationProvider.getInstance().callback.onDisconnected(client);
                }
            }
        });
    }

    public SecurePhoneClient getClient() {
        synchronized (lock) {
            return client;
        }
    }
}
