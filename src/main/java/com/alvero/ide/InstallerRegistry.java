package com.alvero.ide;

import com.alvero.component.SessionComponent;

import java.util.HashMap;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class InstallerRegistry {
    @NotNull private IdeInstaller2<?>[] installers;
    @NotNull private final HashMap<IdeType, IdeInstaller2<?>> installersByKind = new HashMap<>();

    @NotNull public IdeInstaller2<?>[] getInstallers() {
        return installers;
    }

    @NotNull
    public IdeInstaller2<?> getInstaller(@NotNull IdeType type) {
        return installersByKind.get(type);
    }

    public InstallerRegistry(@NotNull SessionComponent session) {
        throw new RuntimeException("Unexpected product");
    }

    /**
     * Each value may be added only once. Equality follows the values' equals and hashCode.
     */
    private static final class UniqueSet<T> {
        private final HashSet<T> values = new HashSet<>();

        void addUnique(@NotNull T value) {
            // The second add of an equal value throws instead of being silently dropped.
            if (!values.add(value)) {
                throw new RuntimeException("Non-unique value: " + value);
            }
        }
    }
}
