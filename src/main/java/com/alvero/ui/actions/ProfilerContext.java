package com.alvero.ui.actions;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.component.SessionComponent;

import javax.swing.BoxLayout;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Gives a live view of a session the toolbar item that belongs beside it.
 */
public abstract class ProfilerContext extends ToolbarRowFactory {
  protected final @NotNull SessionComponent session;

  protected ProfilerContext(@NotNull SessionComponent session) {
    this.session = session;
  }

  /**
   * A one-button toolbar of the action.
   */
  @NotNull
  public JComponent getComponent() {
    return new ToolbarLayout(new ActionGroup(getToolbarAction()), BoxLayout.X_AXIS);
  }
}
