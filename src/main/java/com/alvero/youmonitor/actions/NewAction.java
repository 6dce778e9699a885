package com.alvero.youmonitor.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.youmonitor.instructions.NewRepositoryWizard;
import com.alvero.youmonitor.model.EventDispatcher;

import org.jetbrains.annotations.NotNull;

/**
 * File > New: creates a repository and shows how to run builds so that they log into it.
 */
public final class NewAction extends ToolbarAction {
  public NewAction() {
    setText2("New Repository...{N}");
    setAcceleratorText("control N");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    NewRepositoryWizard.show(((EventDispatcher) ConfigHolder.getInstance()).getComponent());
  }
}
