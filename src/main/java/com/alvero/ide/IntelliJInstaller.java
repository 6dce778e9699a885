/*
 * Installer for the IntelliJ IDEA plugin, built on the plugin-directory installer with the IDEA
 * plugin-directory kind for its chooser.
 */
package com.alvero.ide;

import com.alvero.agent.AgentPaths;
import com.alvero.component.SessionComponent;
import com.alvero.ui.DirectoryChooser;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class IntelliJInstaller extends PluginDirectoryInstaller {
    public IntelliJInstaller(@NotNull SessionComponent context) {
        super(context);
    }

    @Override
    @NotNull
    IdeType getInfo() {
        return IdeType.IDEA;
    }

    @Override
    @NotNull
    DirectoryChooser.InstallDirKind getInstallDirKind() {
        return DirectoryChooser.InstallDirKind.IDEA_PLUGIN_DIR;
    }

    /**
     * Hands createInstallTask the chosen directory (which may be null), the plugin jar from the
     * installation, the product codes "IDEA-C" and "IDEA-U", and the list of Community and
     * Ultimate configuration directory names to look for; supporting another release means adding
     * its names to this list.
     */
    @NotNull
    public Runnable installIntelliJ(@Nullable File integration) {
        return createInstallTask(
                integration, AgentPaths.getInstallationFile("lib/idea-plugin/acmeprof-for-idea.jar"),
                new String[]{"IDEA-C", "IDEA-U"},
                "IdeaIC2016.1", "IdeaIC2016", "IntelliJIdea2016.1", "IdeaIC2016.2", "IntelliJIdea2016.2",
                "IdeaIC2016.3", "IntelliJIdea2016.3", "IdeaIC2017.1", "IntelliJIdea2017.1", "IdeaIC2017.2",
                "IntelliJIdea2017.2", "IdeaIC2017.3", "IntelliJIdea2017.3", "IdeaIC2018.1", "IntelliJIdea2018.1",
                "IdeaIC2018.2", "IntelliJIdea2018.2", "IdeaIC2018.3", "IntelliJIdea2018.3", "IdeaIC2019.1",
                "IntelliJIdea2019.1", "IdeaIC2019.2", "IntelliJIdea2019.2", "IdeaIC2019.3", "IntelliJIdea2019.3",
                "IdeaIC2020.1", "IntelliJIdea2020.1", "IdeaIC2020.2", "IntelliJIdea2020.2", "IdeaIC2020.3",
                "IntelliJIdea2020.3", "IdeaIC2021.1", "IntelliJIdea2021.1");
    }

    @Override
    @NotNull
    public Runnable createInstallAction(@Nullable File userChoice) {
        return this.installIntelliJ(userChoice);
    }
}
