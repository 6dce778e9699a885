/*
 * Builds a five-step wizard page in which every step works on one SettingsContext created here.
 * The steps run in this order: server type, server settings, startup options, profiler
 * connectivity, then profiler settings. The first four abstract panels are subclassed inline so
 * that isNextStep accepts only the panel type that follows, which fixes the order. The session
 * component supplies the icons and other dependencies the panels need.
 */
package com.alvero.ak.connectivity;

import com.alvero.component.SessionComponent;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ConnectivityPage
  extends WizardPage<SettingsContext> {
  public ConnectivityPage(@NotNull SessionComponent sessionComponent) {
    // The context built here is the one the page is typed on, and every step panel below is a
    // WizardStep of SettingsContext.
    super(new SettingsContext());
    // each step names the step that follows it
    setSteps(List.<WizardStep<SettingsContext>>of(new ServerTypePanel(sessionComponent) {
            @Override
            public boolean isNextStep(@NotNull Object context, @NotNull WizardStep step) {
              return step instanceof ServerSettingsPanel;
            }
          }, new ServerSettingsPanel() {
            @Override
            public boolean isNextStep(@NotNull Object context, @NotNull WizardStep step) {
              return step instanceof StartupOptionsPanel;
            }
          }, new StartupOptionsPanel(sessionComponent.getIcons()) {
            @Override
            public boolean isNextStep(@NotNull SettingsContext context, @NotNull WizardStep<SettingsContext> step) {
              return step instanceof ProfilerConnectivityPanel;
            }
          }, new ProfilerConnectivityPanel() {
            @Override
            public boolean isNextStep(@NotNull SettingsContext context, @NotNull WizardStep<SettingsContext> step) {
              return step instanceof ProfilerSettingsPanel;
            }
          }, new ProfilerSettingsPanel(sessionComponent)));
  }
}
