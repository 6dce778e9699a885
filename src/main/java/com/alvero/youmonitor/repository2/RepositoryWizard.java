/*
 * Builds the add-repository wizard over one shared RepositoryConnector, whose callback starts a
 * session in the repository manager for whatever source a step publishes. The steps are listed as
 * the kind choice, the local directory, three server settings pages and the server's repository
 * list. Each step's isNextStep picks the step that follows it. show builds a fresh wizard each
 * time and opens it as a dialog.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.core.RepositoryContext;
import com.alvero.youmonitor.di.MonitorComponent;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a repository: its kind, then the directory or the server and the repository on it. The
 * added repository is opened.
 */
public final class RepositoryWizard extends WizardPage<RepositoryConnector> {
  @SuppressWarnings("unchecked")
  private RepositoryWizard(@NotNull MonitorComponent component) {
    super(new RepositoryConnector(source -> component.getRepositoryManager().startSession(source, true)));
    RepositoryManager manager = component.getRepositoryManager();
    SettingsRegistry settings = component.getSettingsRegistry();
    RepositoryContext context = new RepositoryContext(component.getEventDispatcher(), component.getIcons(), settings, manager);
    // Every page that needs them gets the same RepositoryContext and settings registry.
    ArrayList<WizardStep<RepositoryConnector>> steps = new ArrayList<>();
    steps.add(new RepositoryTypePage(component.getIconLoader()));
    steps.add(new LocalRepositoryPage(context));
    steps.add(new JenkinsSettingsPage(settings));
    steps.add(new TeamCitySettingsPage(settings));
    steps.add(new BambooSettingsPage(settings));
    steps.add(new RepositoryListPage(manager));
    setSteps(steps);
  }

  public static void show(@NotNull MonitorComponent component) {
    new RepositoryWizard(component).showDialog("Open Repository");
  }
}
