/*
 * A bound client reads serviceReference; its get() returns null once the service object has been
 * garbage-collected.
 */
package com.melsavel.sann;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service itself to the client. The reference is weak, so a
 * client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
