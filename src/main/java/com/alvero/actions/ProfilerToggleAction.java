package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.SettingsController;

import org.jetbrains.annotations.NotNull;

public final class ProfilerToggleAction extends ToolbarAction {
  /**
   * The owner of the action.
   */
  @NotNull
  private final SettingsController owner;

  public ProfilerToggleAction(@NotNull SettingsController owner) {
    super();
    this.owner = owner;
    // Creating this action is not supported
    throw new IllegalStateException();
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    // The main window has no profiling toggle to select, and the constructor refuses to create
    // this action.
    throw new UnsupportedOperationException();
  }
}
