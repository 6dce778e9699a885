/*
 * Narrows ItemListener to selections: deselect events are dropped and only SELECTED events reach
 * onSelected.
 */
package com.alvero.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.jetbrains.annotations.NotNull;

public abstract class SelectedItemListener implements ItemListener {
  @Override
  public final void itemStateChanged(@NotNull ItemEvent e) {
    if (e.getStateChange() != ItemEvent.SELECTED) return;

    onSelected(e);
  }

  protected abstract void onSelected(@NotNull ItemEvent e);
}
