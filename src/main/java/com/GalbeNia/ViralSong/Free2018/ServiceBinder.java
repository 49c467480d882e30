/*
 * Wraps a bound service in a WeakReference, so holding the binder does not keep the service alive;
 * get() may return null.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every bound service returns: reference.get() gives the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
