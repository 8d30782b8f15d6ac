/*
 * Lets a bound client reach the service object itself through the returned IBinder, without any
 * IPC.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. It holds the service only weakly, so a client that keeps
 * the binder after the service is gone does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been garbage collected, so every caller has to check
     * for null.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
