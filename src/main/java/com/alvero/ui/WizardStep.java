package com.alvero.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One page of a WizardPage; T is the state the steps share.
 */
public interface WizardStep<T> {
  @NotNull
  JComponent getComponent();

  /**
   * Runs each time the step is shown, to load the state into the page. True means the step has
   * nothing to ask, and the wizard moves on past it.
   */
  default boolean handleRequest(@NotNull T state) {
    return false;
  }

  /**
   * Runs when the user leaves the step; on success the page's input is stored into the state. An
   * error message keeps the wizard on the step.
   */
  @Nullable
  default String validate(@NotNull T state, @NotNull WizardPage.Direction direction) {
    return null;
  }

  /**
   * Whether the wizard may go from this step forward to the given step.
   */
  default boolean isNextStep(@NotNull T state, @NotNull WizardStep<T> step) {
    return true;
  }

  /**
   * Whether this step is shown after the given step.
   */
  default boolean isVisibleFor(@NotNull T state, @NotNull WizardStep<T> previousStep) {
    return true;
  }
}
