/*
 * Tracks objects to tear down and disposes them newest first. Misuse of register or unregister is
 * reported through Assertions.fail rather than by a return value.
 */
package com.alvero.component;

import com.alvero.util.Assertions;
import com.alvero.util.Logger2.Log;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps registered {@link Disposable}s and disposes them in reverse order of registration.
 */
public final class DisposableRegistry {
    @NotNull
    private final ArrayList<Disposable> disposables = new ArrayList();
    private boolean disposed;

    public final void register(@NotNull Disposable disposable) {
        if (disposable == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Registering after dispose has begun is reported, because an entry added then would never
        // be disposed.
        if (this.disposed) {
            Assertions.fail();
        }
        // A duplicate, judged by equals, is reported so that one object is not disposed twice.
        if (this.disposables.contains(disposable)) {
            Assertions.fail();
        }
        this.disposables.add(disposable);
    }

    public final void unregister(@NotNull Disposable disposable) {
        if (disposable == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (this.disposed) {
            Assertions.fail();
        }
        // Removing an object that was never registered, or was already removed, is reported.
        if (!this.disposables.contains(disposable)) {
            Assertions.fail();
        }
        this.disposables.remove(disposable);
    }

    public final void dispose() {
        // The flag is set before the loop, so registrations made from inside a dispose callback
        // are caught.
        this.disposed = true;
        for (int i = this.disposables.size() - 1; i >= 0; i--) {
            // Each entry is removed before it is disposed, leaving the list empty afterwards.
            // Registering A, B and C disposes C, then B, then A.
            Disposable disposable = this.disposables.remove(i);
            disposable.dispose();
            Log.info("Disposed " + disposable);
        }
    }
}
