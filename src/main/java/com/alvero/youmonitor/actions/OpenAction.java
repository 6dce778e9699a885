package com.alvero.youmonitor.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.youmonitor.di.MonitorComponent;
import com.alvero.youmonitor.repository2.RepositoryWizard;

import org.jetbrains.annotations.NotNull;

/**
 * File > Open: adds a repository of this machine or of a build server and opens it.
 */
public final class OpenAction extends ToolbarAction {
  @NotNull
  private final MonitorComponent component;

  public OpenAction(@NotNull MonitorComponent component) {
    this.component = component;
    setText2("Open Repository...{O}");
    setAcceleratorText("control O");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    RepositoryWizard.show(component);
  }
}
