/*
 * Base for IDEs whose plugin the user installs by following instructions. Its Void type means no
 * value is collected, and the final getChooser makes every subclass use ManualInstallPanel.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

abstract class ManualPluginInstaller extends IdeInstaller2<Void> {
    public ManualPluginInstaller(@NotNull SessionComponent session) {
        super(session);
    }

    @NotNull
    @Override public final IdeChoicePanel<Void> getChooser() {
        return new ManualInstallPanel(this);
    }
}
