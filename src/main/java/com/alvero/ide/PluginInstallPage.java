/*
 * Two-step wizard page for installing an IDE plugin: an IDE chooser, then a PluginInstallPanel,
 * both sharing one InstallerRegistry and one InstallerHolder that carries the chosen installer
 * between them.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PluginInstallPage extends WizardPage<InstallerHolder> {
    public PluginInstallPage(@NotNull SessionComponent context) {
        super(new InstallerHolder());
        InstallerRegistry registry = new InstallerRegistry(context);
        // The same registry goes to both steps, so the installer stored by the chooser's validate
        // is one that the install panel also knows.
        this.setSteps(List.<WizardStep<InstallerHolder>>of(new IdeChooserPanel(context, registry) {
            public boolean isNextStep(@NotNull InstallerHolder data, @NotNull WizardStep<InstallerHolder> nextStep) {
                // The chooser only moves forward to the plugin install panel.
                return nextStep instanceof PluginInstallPanel;
            }

            @Override
            public boolean isNextStep(@NotNull Object data, @NotNull WizardStep nextStep) {
                return isNextStep((InstallerHolder) data, nextStep);
            }
        }, new PluginInstallPanel(registry)));
    }

    @Override
    @NotNull
    protected String getTitle() {
        return "Install Plugin{I}";
    }
}
