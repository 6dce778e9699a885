/*
 * Supplies the SaveScheduler from ServiceModule through one shared factory instance, which the
 * holder class creates on first use. Every get calls ServiceModule again, and a null result fails
 * Dagger's non-null check. AppComponent2 wraps this factory in DoubleCheck to keep one instance.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the {@link SaveScheduler} provided by {@link ServiceModule}.
 */
public final class ConfigFactory implements Factory {
    private static final class InstanceHolder {
        private static final ConfigFactory INSTANCE = new ConfigFactory();
    }

    public SaveScheduler createServerConfig() {
        return provideServerConfig();
    }

    public static ConfigFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static SaveScheduler provideServerConfig() {
        return Preconditions.checkNotNullFromProvides(ServiceModule.provideSaveScheduler());
    }

    @Override
    public Object get() {
        return createServerConfig();
    }
}
