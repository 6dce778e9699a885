package com.alvero.youmonitor.instructions;

import com.alvero.ui.WizardPage;
import com.alvero.youmonitor.core.RepositoryContext;
import com.alvero.youmonitor.di.MonitorComponent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a repository: how builds are run, then its name and directory; the instructions for
 * that way of running builds are shown at the end.
 */
public final class NewRepositoryWizard extends WizardPage<IndexedItem> {
  private NewRepositoryWizard(@NotNull MonitorComponent component) {
    super(new IndexedItem());
    RepositoryContext context = new RepositoryContext(component.getEventDispatcher(), component.getIcons(),
                                                      component.getSettingsRegistry(), component.getRepositoryManager());
    setSteps(List.of(new IntegrationChooser(component.getNotifier(), component.getIcons()), new RepositoryPage(context)));
  }

  public static void show(@NotNull MonitorComponent component) {
    new NewRepositoryWizard(component).showDialog("New Repository");
  }
}
