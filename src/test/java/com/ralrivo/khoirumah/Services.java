/*
 * Test helpers that stand in for the system side of starting services and delivering local
 * broadcasts. start sends the intent, drains an IntentService's worker looper and then the main
 * looper. run and runStarted build services from explicit intents, including ones queued by other
 * services. record collects matching local broadcasts into a list.
 */
package com.ralrivo.khoirumah;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Does the system's part for services: Robolectric only records the intents that start them. */
final class Services {

    private Services() {
    }

    /** A fresh LocalBroadcastManager, so receivers of earlier tests hear nothing. */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Hands the intent to the service, runs an IntentService's worker, then delivers broadcasts. */
    static <T extends Service> T start(ServiceController<T> controller, Intent intent) {
        // The arguments are flags 0 and start id 1. For an IntentService this only queues the
        // intent on its private worker looper.
        controller.withIntent(intent).startCommand(0, 1);
        T service = controller.get();
        if (service instanceof IntentService) {
            // The worker looper has to be drained first, because broadcasts sent from
            // onHandleIntent are posted to the main looper, which idle() drains next.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        idle();
        return service;
    }

    static Service run(Intent intent) {
        try {
            // The class is resolved from the explicit component, so an intent without one throws
            // NullPointerException here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            return start(Robolectric.buildService(type).create(), intent);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError so the test fails instead of dealing with
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Runs each service the app started, and those they start, until none is left. */
    static void runStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // Polling until null also picks up services that were queued by the services run in this
        // loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent with categories matches only if the filter holds all of them, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
