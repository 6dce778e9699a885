/*
 * Visual Studio tab that embeds a VsPluginPanel and turns its settings into an install task.
 */
package com.alvero.ide;

import com.alvero.clr.vsinstall.VsPluginPanel;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;

import java.awt.Insets;

import org.jetbrains.annotations.NotNull;

final class VisualStudioSettingsPanel extends IdeChoicePanel {
    final VsPluginPanel settingsPanel = new VsPluginPanel();

    public VisualStudioSettingsPanel(VisualStudioInstaller model) {
        super(model);

        add(settingsPanel, new GridConstraints(0, 0, 1, 1, 1.0, 1.0,
                Anchor.WEST, Fill.BOTH, new Insets(0, 0, 3, 0)
        ));
    }

    @NotNull
    protected Runnable createInstallRunnable() {
        // A new task is requested on each call. That task is the Runnable that
        // VisualStudioInstaller.runAndReport runs.
        return settingsPanel.createInstallTask();
    }

    @NotNull
    @Override protected Object chooseValue() {
        return createInstallRunnable();
    }
}
