package com.melletix.k9;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.robolectric.Robolectric;

import com.melletix.k9.controller.CommandManager;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.mail.store.exchange.EasContactsStore;
import com.melletix.k9.mail.store.exchange.EasNotesStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore;

import pl.meldetro.securephone.remote.service.SecurePhoneService;
import pl.meldetro.smimelib.SmimeLibrary;

/**
 * The application under test. Robolectric creates the application anew for each test in one class
 * loader, while the S/MIME library keeps the provider of the first and the Exchange trial its
 * handler with the first application, and the stores keep the earlier tests' stores by account
 * name: all are forgotten before K9 starts, as a new process would have it. Robolectric binds services only to what a test
 * hands it, so the in-app key store service is handed over, as Android would bind it.
 */
public class TestK9 extends K9 {

    @Override
    public void onCreate() {
        forget(SmimeLibrary.class, "provider");
        forget(ExchangeTrialHandler.class, "instance");
        for (Class<?> stores : new Class<?>[] {MessageStore.class, EasCalendarStore.class,
                EasContactsStore.class, EasNotesStore.class, EasTasksStore.class}) {
            for (Field field : stores.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    try {
                        ((Map<?, ?>) field.get(null)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        Intent bind = new Intent(SecurePhoneService.class.getName()).setComponent(new ComponentName(this, SecurePhoneService.class));
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(SecurePhoneService.class, bind).create().get().onBind(bind));
        super.onCreate();
    }

    /**
     * Robolectric ends the application after each test: the commands the accounts' threads still
     * run end first, as before a process ends, so nothing they post reaches the next test's main
     * looper.
     */
    @Override
    public void onTerminate() {
        for (CommandManager manager : commandManagers.values()) {
            Thread thread = (Thread) field(manager, "thread");
            Collection<?> queue = (Collection<?>) field(manager, "commandQueue");
            for (int i = 0; i < 100 && !(queue.isEmpty()
                    && (!thread.isAlive() || thread.getState() == Thread.State.WAITING)); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        super.onTerminate();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
