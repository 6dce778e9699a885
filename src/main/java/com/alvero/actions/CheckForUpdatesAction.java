/*
 * Toolbar action that hands an interactive update check to the injected UpdateChecker; the
 * constructor only sets the menu text and description, and perform ignores the data context.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.UpdateChecker;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class CheckForUpdatesAction extends ToolbarAction {
   @NotNull private final UpdateChecker updater;

   public CheckForUpdatesAction(@NotNull UpdateChecker updater) {
      this.updater = updater;

      setText2("Check for Updates{U}");
      setDescription("Check for software updates at AlveRo web site");
   }

   @Override
   public void perform(@NotNull DataContext context) {
      updater.checkForUpdatesInteractively();
   }
}
