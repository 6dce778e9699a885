/*
 * Base for installers whose user input is a directory. Subclasses supply the example path, the
 * executable names and the chooser kind, and IdeDirectoryPanel reads all three. getChooser builds
 * a new panel on every call.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.ui.DirectoryChooser;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public abstract class IdeInstaller extends IdeInstaller2<File> {

    public IdeInstaller(@NotNull SessionComponent session) {
        super(session);
    }

    @NotNull
    abstract String getExamplePath();

    @NotNull
    abstract String[] getExecutableNames();

    @NotNull
    abstract DirectoryChooser.InstallDirKind getPluginDirType();

    @NotNull
    @Override public IdeChoicePanel<File> getChooser() {
        return new IdeDirectoryPanel(this);
    }
}
