/*
 * Toolbar action that, when performed, selects the profiling toggle control in its owner's
 * settings model. It only ever sets the control to selected and never clears it.
 */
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
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    this.owner.getModel().profilingToggle.getControl().setSelected(true);
  }
}
