/*
 * Creates a ConfigStore for a directory taken from the file provider it holds, delegating to
 * ServiceModule. Each get reads the provider and builds a new store. AppComponent2 supplies its
 * config-directory provider and memoizes the result.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Dagger factory for the {@link ConfigStore} provided by {@link ServiceModule}.
 */
public final class StoreFactory2 implements Factory {
    private final Provider<File> fileProvider;

    public StoreFactory2(Provider<File> file) {
        fileProvider = file;
    }

    public ConfigStore createStore() {
        // The file is fetched only when a store is requested, not when the factory is created. A
        // null store from ServiceModule fails the Dagger check.
        return provideStore(this.fileProvider.get());
    }

    public static StoreFactory2 create(Provider<File> file) {
        return new StoreFactory2(file);
    }

    public static ConfigStore provideStore(File file) {
        return Preconditions.checkNotNullFromProvides(ServiceModule.provideConfigStore(file));
    }

    @Override
    public Object get() {
        return createStore();
    }
}
