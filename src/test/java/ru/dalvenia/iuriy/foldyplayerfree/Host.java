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
 * handed its intents in order, each stopped one is destroyed, and broadcasts are delivered.
 */
class Host {
    final Map<String, Service> services = new HashMap<>();

    /** Runs until no started or stopped service and no broadcast is left waiting. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = nextIntent()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == STOP) {
                Service stopped = services.remove(name);
                if (stopped != null) {
                    stopped.onDestroy();
                }
            } else {
                service(name).onStartCommand(intent, 0, 0);
            }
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

    <T extends Service> T service(Class<T> type) {
        return service(type.getName());
    }

    private static final String STOP = "stop";

    private Intent nextIntent() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            return started;
        }
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        return stopped == null ? null : new Intent(stopped).setAction(STOP);
    }
}
