package com.Elrifen;

import android.os.Binder;

/** Hands a service out to clients in the same process. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) { this.service = service; }

    /**
     * Clients in the same process cast the binder and call this directly.
     */
    public T getService() { return service; }
}
