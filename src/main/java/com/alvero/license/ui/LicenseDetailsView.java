/*
 * Provides a placeholder wizard step whose page is a single "License details" label; it sets no
 * actions, never reports a validation message and accepts no next step.
 */
package com.alvero.license.ui;

import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseDetailsView implements WizardStep<WizardState> {
    @NotNull private final LicenseDetailsPanel detailsPanel = new LicenseDetailsPanel();
    
    @NotNull
    @Override public JComponent getComponent() {
        return detailsPanel;
    }
    
    /**
     * Returns false and leaves the wizard's actions untouched.
     */
    @Override public boolean handleRequest(@NotNull WizardState request) {
        return false;
    }
    
    @Nullable @Override public String validate(@NotNull WizardState request, @NotNull WizardPage.Direction description) {
        return null;
    }
    
    @Override public boolean isNextStep(@NotNull WizardState request, @NotNull WizardStep<WizardState> target) {
        return false;
    }
    
    /**
     * A GridBagLayout panel that holds only the one label.
     */
    private final class LicenseDetailsPanel extends JPanel {
        public LicenseDetailsPanel() {
            super(new GridBagLayout());
            add(new JLabel("License details"));
        }
    }
}
