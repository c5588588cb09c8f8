/*
 * Stands in for the system between components. run first drains the main looper, then takes each
 * service start the application has queued and hands it to that service's onStartCommand. It
 * drains the looper again after each start, until nothing is left. Services are kept by class
 * name, so every later start reaches the same instance and its state carries from one run to the
 * next.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part that Robolectric leaves to its host: each started service is created once and
 * handed its intents in order, and what they post or broadcast is delivered.
 */
class Host {
    final Map<String, Service> services = new HashMap<>();

    /** Runs until no started service and no message is left waiting. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<T>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return (T) service;
    }
}
