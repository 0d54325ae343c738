package com.melletix.k9;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.robolectric.Robolectric;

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
