/*
 * Installer for the Rider plugin. It takes the plugin jar bundled under the agent installation and
 * hands it to createInstallTask, together with the chosen directory, the file pattern Rider and a
 * list of versioned Rider names.
 */
package com.alvero.ide;

import com.alvero.agent.AgentPaths;
import com.alvero.component.SessionComponent;
import com.alvero.ui.DirectoryChooser;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RiderInstaller extends PluginDirectoryInstaller {
    public RiderInstaller(@NotNull SessionComponent session) {
        super(session);
    }

    @Override
    @NotNull IdeType getInfo() {
        return IdeType.RIDER;
    }

    @Override
    @NotNull
    DirectoryChooser.InstallDirKind getInstallDirKind() {
        return DirectoryChooser.InstallDirKind.RIDER_PLUGIN_DIR;
    }

    @NotNull
    public Runnable installFromDirectory(@Nullable File directory) {
        String pluginJarPath = "lib/rider-plugin/alvero-for-rider.jar";
        // The path is resolved against the agent installation, not against the directory the user
        // selected.
        File pluginFile = AgentPaths.getInstallationFile(pluginJarPath);
        String[] filePatters = {"Rider"};
        return createInstallTask(directory, pluginFile, filePatters,
                "Rider2019.3", "Rider2020.1", "Rider2020.2",
                "Rider2020.3", "Rider2021.1"
        );
    }

    @NotNull
    @Override public Runnable createInstallAction(@Nullable File target) {
        return installFromDirectory((File) target);
    }
}
