/*
 * Gates toolbar actions on the current sample mode. prepare disables the action when isApplicable
 * rejects the mode, and otherwise leaves the enable decision to the subclass's enableForSelection,
 * so subclasses never decide for an unsupported mode.
 */
package com.alvero.actions;

import com.alvero.ui.SampleKind;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

/**
 * Base for actions that are disabled unless the mode is CPU, garbage or allocated objects.
 */
public abstract class ActionBase extends ToolbarAction {

  @Override
  public final void prepare(@NotNull DataContext dataContext) {
    if (isApplicable(dataContext)) {
      enableForSelection(dataContext);
    }
    else {
      setEnabled(false);
    }
  }

  public abstract void enableForSelection(@NotNull DataContext dataContext);

  /**
   * Any other mode, including null, yields false; subclasses may override this to widen or narrow
   * the check.
   */
  public boolean isApplicable(@NotNull DataContext dataContext) {
    SampleKind mode = DataAccessors.getMode(dataContext);
    return mode == SampleKind.CPU || mode == SampleKind.GARBAGE || mode == SampleKind.ALLOCATED_OBJECTS;
  }
}
