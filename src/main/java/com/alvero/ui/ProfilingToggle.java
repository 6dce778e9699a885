package com.alvero.ui;

import com.alvero.ak.ui.SelectableItem;
import com.alvero.ak.ui.SelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A choice of the main window: selecting its control runs the work, after which the control is
 * clear again, so the next selection runs it again.
 */
public final class ProfilingToggle {
  private final @NotNull SelectableItem control = new SelectableItem();

  ProfilingToggle(@NotNull Runnable work) {
    control.addListener(new SelectionListener() {
      @Override
      public void onItemSelected(@Nullable SelectableItem item) {
        if (!control.isSelected()) return;
        work.run();
        control.setSelected(false);
      }
    });
  }

  public @NotNull SelectableItem getControl() {
    return control;
  }
}
