package com.Valratro.ManaqibNurulBurhanFull;

import android.os.Binder;

/**
 * Hands a bound client the service it was made with.
 */
public class AudioCacheBinder<T> extends Binder {
    /**
     * Held for the binder's whole life, so every client gets this same instance.
     */
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
