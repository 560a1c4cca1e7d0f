/*
 * Because the service is held weakly, serviceRef.get() returns null once the service is collected,
 * so clients must check it.
 */
package com.mivorio.dev492494.app659723;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: it holds the service itself, weakly. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
