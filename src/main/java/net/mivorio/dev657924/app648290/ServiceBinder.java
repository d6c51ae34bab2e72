/*
 * Hands a bound client a weak reference to the service object that created the binder.
 */
package net.mivorio.dev657924.app648290;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService, SoundboardService and AudioCacheService return from onBind. A
 * client gets the running service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service has
     * been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
