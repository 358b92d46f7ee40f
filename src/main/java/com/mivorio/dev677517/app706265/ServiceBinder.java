package com.mivorio.dev677517.app706265;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to clients of a local service. It holds the service only weakly. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
