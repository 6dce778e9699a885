package com.alvero.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLabelFilter<DataHolder> implements WizardStep<DataHolder> {

  /**
   * Steps of this kind are never skipped; the method is final and always returns false.
   */
  @Override
  public final boolean isSkipped(@NotNull final DataHolder dataHolder, @NotNull WizardStep<DataHolder> currentStep) {
    return false;
  }

  @Nullable
  public abstract String describe(@NotNull DataHolder dataHolder);
}
