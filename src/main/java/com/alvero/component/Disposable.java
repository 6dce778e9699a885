package com.alvero.component;

/**
 * Implement this interface to receive {@link #dispose()} events from a {@link DisposableRegistry}.
 */
public interface Disposable {
    /**
     * The registry removes the object before calling this, so it runs once per registration.
     */
    void dispose();
}
