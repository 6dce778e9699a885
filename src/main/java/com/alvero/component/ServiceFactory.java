/*
 * Supplies the Notifier from ServiceModule through one lazily created factory instance. Each get
 * calls ServiceModule again, and a null result fails Dagger's non-null check. AppComponent2 wraps
 * this factory in DoubleCheck, so its graph keeps only the first Notifier.
 */
package com.alvero.component;

import com.alvero.app.Notifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the {@link Notifier} provided by {@link ServiceModule}.
 */
public final class ServiceFactory implements Factory {
    private static final class InstanceHolder {
        private static final ServiceFactory INSTANCE = new ServiceFactory();
    }

    public Notifier createConfig() {
        return provideConfig();
    }

    public static ServiceFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static Notifier provideConfig() {
        return Preconditions.checkNotNullFromProvides(ServiceModule.provideResourceLoader());
    }

    @Override
    public Object get() {
        return createConfig();
    }
}
