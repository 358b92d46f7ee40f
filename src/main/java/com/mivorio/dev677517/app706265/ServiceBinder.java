package com.mivorio.dev677517.app706265;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: they reach the service through serviceRef. The
 * reference is weak so that a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
