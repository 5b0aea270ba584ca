/*
 * Holds one service reference, fixed at construction, so every client bound through this binder
 * reaches the same service object.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: a bound client gets the service back from it.
 */
public class ServiceBinder<S> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return this.service;
    }
}
