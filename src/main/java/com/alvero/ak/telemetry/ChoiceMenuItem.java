/*
 * A radio-style toolbar action that ties one TimeUnit2 value to a RecordSource filter. prepare
 * checks the item when that value is the source's current filter, and perform makes it the filter.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.RecordSource;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.ad.model.TimeUnit2;

import org.jetbrains.annotations.NotNull;

public final class ChoiceMenuItem extends ToolbarAction {
  @NotNull
  private final RecordSource<?> provider;
  @NotNull
  private final TimeUnit2 choice;

  public ChoiceMenuItem(@NotNull final RecordSource<?> provider, @NotNull final TimeUnit2 choice, String menuText) {
    super(ActionType.RADIO);
    this.provider = provider;
    this.choice = choice;
    setText2(menuText);
  }

  @Override
  public void prepare(@NotNull final DataContext event) {
    // The test uses reference equality, so the item is checked only when the filter is this exact
    // instance.
    setChecked(choice == provider.getFilter());
  }

  @Override
  public void perform(@NotNull final DataContext e) {
    provider.setFilter(choice);
  }
}
