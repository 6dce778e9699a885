/*
 * A base Swing panel for one choice step of an installer. A subclass supplies the user's
 * selection, and the panel turns it into an install action from the shared installer model. Before
 * doing so, it asks the user to close the running application unless a subclass switches that
 * prompt off.
 */
package com.alvero.ide;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class IdeChoicePanel<UserChoice> extends JPanel {
  @NotNull
  final IdeInstaller2<UserChoice> model;

  public IdeChoicePanel(@NotNull final IdeInstaller2<UserChoice> model) {
    super(new GridBagLayout());
    this.model = model;
  }

  @Nullable
  protected abstract UserChoice chooseValue();

  @Nullable
  public final Runnable createConfirmedAction() {
    // The value is read before the prompt appears, so a null choice reaches the model unchanged if
    // the user continues.
    UserChoice value = chooseValue();
    if (shouldConfirm()) {
      String message = "If " + model.getName() + " is running now, please close it before you continue";
      int option = MessageDialogs.showOption(message, "Example Profiler 2021.6-b257", new String[] { "Continue", "Cancel" }, 0,
                                                     MessageDialogs.getWarningIcon());
      // Only option index 0 (Continue) goes ahead. Any other result returns null, so the caller
      // gets no action to run.
      if (option != 0) {
        return null;
      }
    }

    return model.createInstallAction(value);
  }

  protected boolean shouldConfirm() {
    return true;
  }
}
