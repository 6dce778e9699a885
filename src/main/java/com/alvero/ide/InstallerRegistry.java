/*
 * Builds the fixed list of IDE installers for a session and indexes them two ways. The array keeps
 * the insertion order, which PluginInstallPanel uses to create its tabs. The map looks installers
 * up by IdeType.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class InstallerRegistry {
    @NotNull private IdeInstaller2<?>[] installers;
    /**
     * Keyed by getInfo(). If two installers reported the same type, the one added later would
     * replace the earlier one.
     */
    @NotNull private final HashMap<IdeType, IdeInstaller2<?>> installersByKind = new HashMap<>();

    @NotNull public IdeInstaller2<?>[] getInstallers() {
        return installers;
    }

    @NotNull
    public IdeInstaller2<?> getInstaller(@NotNull IdeType type) {
        return installersByKind.get(type);
    }

    /**
     * Visual Studio is offered on Windows only, where its installations are found.
     */
    public InstallerRegistry(@NotNull SessionComponent session) {
        ArrayList<IdeInstaller2<?>> list = new ArrayList<>();
        list.add(new EclipseInstaller(session));
        list.add(new MyEclipseInstaller(session));
        list.add(new IntelliJInstaller(session));
        list.add(new JDeveloperInstaller(session));
        list.add(new RiderInstaller(session));
        if (AppConfig.IS_WINDOWS) {
            list.add(new VisualStudioInstaller(session));
        }
        // Installer ids must be distinct because PluginInstallPanel uses them as tab keys. A
        // duplicate id throws and stops construction.
        UniqueSet<String> ids = new UniqueSet<>();
        for (IdeInstaller2<?> installer : list) {
            ids.addUnique(installer.getId());
            installersByKind.put(installer.getInfo(), installer);
        }
        installers = list.toArray(new IdeInstaller2<?>[0]);
    }

    /**
     * A HashSet wrapper that turns a repeated add into an exception instead of silently ignoring
     * it.
     */
    private static final class UniqueSet<T> {
        private final HashSet<T> values = new HashSet<>();

        void addUnique(@NotNull T value) {
            if (!values.add(value)) {
                throw new RuntimeException("Non-unique value: " + value);
            }
        }
    }
}
