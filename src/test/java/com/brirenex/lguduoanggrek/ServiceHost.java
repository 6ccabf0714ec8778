package com.brirenex.lguduoanggrek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which records startService and
 * bindService calls but runs no service: one instance per service class, started intents
 * delivered to onStartCommand (an IntentService hands them to its own worker thread), bound
 * services answered with the binder from onBind.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** The started intents delivered so far, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private int startId;

    /**
     * Creates the service once; bindService calls for it with one of these actions (none: the
     * explicit intent alone) then connect to its binder.
     */
    <T extends Service> T bind(Class<T> serviceClass, String... actions) {
        T service = service(serviceClass);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        for (String action : actions.length == 0 ? new String[] {null} : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), new ComponentName(app, serviceClass), binder);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Delivers started services and runs the main looper until done holds or timeoutMs passes.
     * Returns done's last answer.
     */
    boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            delivered.add(intent);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
