package com.alvero.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLabelFilter<DataHolder> implements WizardStep<DataHolder> {

  /**
   * Steps of this kind are never skipped; the method is final and always returns true.
   */
  @Override
  public final boolean isVisibleFor(@NotNull final DataHolder dataHolder, @NotNull WizardStep<DataHolder> currentStep) {
    return true;
  }

  @Nullable
  public abstract String describe(@NotNull DataHolder dataHolder);
}
